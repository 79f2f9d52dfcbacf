package app.push3;

import java.util.concurrent.ConcurrentHashMap;

/** The extension providers of the push connection, by "element/namespace". */
public final class ConnectionInfo {
    private static final ConnectionInfo INSTANCE = new ConnectionInfo();

    public final ConcurrentHashMap<String, Object> providers = new ConcurrentHashMap<>();

    public static ConnectionInfo getInstance() {
        return INSTANCE;
    }

    public static String buildKey(String element, String namespace) {
        return element + "/" + namespace;
    }
}
