/*
 * Reports the active network's type from the system connectivity service. A missing service, no
 * active network, or a network that is not connected all become -1.
 */
package app.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class PushNetworkMonitor {
    private final Context context;

    public PushNetworkMonitor(Context context) {
        this.context = context;
    }

    /** The active network's type (0 mobile, 1 Wi-Fi...), -1 when there is none. */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }
}
