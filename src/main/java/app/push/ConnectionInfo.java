package app.push;

import com.xiaomi.push.service.O0_2;
import java.util.concurrent.ConcurrentHashMap;

/** The extension providers of the push connection, by "element/namespace". */
public final class ConnectionInfo {
    private static final ConnectionInfo INSTANCE = new ConnectionInfo();

    public final ConcurrentHashMap<String, Object> providers = new ConcurrentHashMap<>();

    private ConnectionInfo() {
        // The generic provider reads any extension of the chat namespace.
        providers.put(buildKey("all", "xm:chat"), new O0_2());
    }

    public static ConnectionInfo getInstance() {
        return INSTANCE;
    }

    public static String buildKey(String element, String namespace) {
        return element + "/" + namespace;
    }
}
