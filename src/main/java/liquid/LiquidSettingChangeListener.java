/*
 * Single callback receiving a broadcast's extras; SwitchChangeReceiver never passes null.
 */
package liquid;

import android.os.Bundle;

/** Hears the MCS app's liquid setting change broadcast. */
public interface LiquidSettingChangeListener {
    void onSettingChanged(Bundle extras);
}
