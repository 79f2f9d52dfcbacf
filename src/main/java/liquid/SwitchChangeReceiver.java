/*
 * Broadcast receiver that forwards each received intent's extras to the listener given at
 * construction. With a null listener the broadcast is ignored.
 */
package liquid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Passes the MCS app's "switch_change_kk" broadcast to the registered listener. */
public final class SwitchChangeReceiver extends BroadcastReceiver {
    public final Context context;
    public final LiquidSettingChangeListener listener;

    public SwitchChangeReceiver(Context context, LiquidSettingChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Bundle extras = intent.getExtras();
            // An intent without extras is forwarded as an empty Bundle, so the listener never sees
            // null.
            listener.onSettingChanged(extras != null ? extras : new Bundle());
        }
    }
}
