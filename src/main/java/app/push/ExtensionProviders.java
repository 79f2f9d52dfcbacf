/*
 * Singleton registry of extension providers keyed as element/namespace. Because it is a
 * ConcurrentHashMap, lookups and puts may come from any thread.
 */
package app.push;

import com.xiaomi.push.service.O0_2;
import java.util.concurrent.ConcurrentHashMap;

/** The extension providers of the push connection, by "element/namespace". */
public final class ExtensionProviders {
    private static final ExtensionProviders INSTANCE = new ExtensionProviders();

    public final ConcurrentHashMap<String, Object> providers = new ConcurrentHashMap<>();

    private ExtensionProviders() {
        // The generic provider reads any extension of the chat namespace.
        providers.put(buildKey("all", "xm:chat"), new O0_2());
    }

    public static ExtensionProviders getInstance() {
        return INSTANCE;
    }

    /**
     * For example, buildKey("all", "xm:chat") gives "all/xm:chat". A null part becomes "null" in
     * the key.
     */
    public static String buildKey(String element, String namespace) {
        return element + "/" + namespace;
    }
}
