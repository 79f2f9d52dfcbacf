/*
 * Singleton access to the push preferences, read through the push manager's context on every call
 * so a later context is picked up.
 */
package timeout;

import android.content.Context;
import android.content.SharedPreferences;

import app.push.mcs.PushManagerHolder;

public enum TimeoutStore {
    INSTANCE;

    /** Null until the push manager has a context. */
    public SharedPreferences getPreferences() {
        Context context = PushManagerHolder.instance.context;
        return context == null ? null : context.getSharedPreferences("mcs_push", Context.MODE_PRIVATE);
    }
}
