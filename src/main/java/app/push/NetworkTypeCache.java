/*
 * Process-wide static that holds the last known network type for other code.
 */
package app.push;

public final class NetworkTypeCache {
    /** The active network's type; -1 until known. */
    public static int networkType = -1;

    private NetworkTypeCache() {
    }
}
