/*
 * Creates one PushNetworkMonitor on the application context and shares it with every later caller.
 */
package app.push;

import android.content.Context;

public final class NetworkManager {
    private static PushNetworkMonitor monitor;

    private NetworkManager() {
    }

    /** Null without a context. */
    public static synchronized PushNetworkMonitor getInstance(Context context) {
        // Once created, the monitor is returned for any context, null included.
        if (monitor == null && context != null) {
            monitor = new PushNetworkMonitor(context.getApplicationContext());
        }
        return monitor;
    }
}
