/*
 * Wraps a kind, a name and an untyped callback; onEvent forwards an event only when the kind says
 * the callback can take it.
 */
package app.push;

import android.os.Bundle;

import com.heytap.msp.push.callback.IServiceChannelCallback;

/** Hands an event the MCS app reports on the event binder to the caller's callback. */
public final class McsEventListener {
    public final int kind;
    public final String name;
    public final Object callback;

    public McsEventListener(int kind, String name, Object callback) {
        this.kind = kind;
        this.name = name;
        this.callback = callback;
    }

    /** Kind 3: a service channel call's result. */
    public void onEvent(int code, String message, Bundle extras) {
        // Other kinds, the extras bundle and a null callback are ignored; a callback that is not
        // an IServiceChannelCallback throws ClassCastException here.
        if (kind == 3 && callback != null) {
            ((IServiceChannelCallback) callback).onResult(code, message);
        }
    }
}
