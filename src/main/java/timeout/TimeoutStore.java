package timeout;

import android.content.Context;
import android.content.SharedPreferences;

import app.push.mcs.PushCallbackHolder;

public enum TimeoutStore {
    INSTANCE;

    /** Null until the push manager has a context. */
    public SharedPreferences getPreferences() {
        Context context = PushCallbackHolder.instance.context;
        return context == null ? null : context.getSharedPreferences("mcs_push", Context.MODE_PRIVATE);
    }
}
