/*
 * Picks the push server host: a non-null customHost always wins; otherwise Environment.mode 2
 * gives a fixed sandbox host, mode 3 gives the decoded fallbackHost, and any other mode gives a
 * fixed default host.
 */
package app.push;

public abstract class HostConfig implements Cloneable {
    public static final String fallbackHost = new String(util.PackageUtils.decodeString(""));
    public static String customHost = null;
    public String label;
    public int count;
    public boolean enabled;
    public String message;

    public static final String getHost() {
        String host = customHost;
        if (host != null) {
            return host;
        }
        int mode = Environment.mode;
        if (mode != 2) {
            if (mode == 3) {
                return fallbackHost;
            }
            return "app.chat.xiaomi.net";
        }
        return "sandbox.xmpush.xiaomi.com";
    }
}
