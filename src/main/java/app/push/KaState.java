/*
 * Holds the modem keep-alive state as volatile strings, along with a main-looper handler. It also
 * keeps an atomic reference to the state source, which starts as this object itself.
 */
package app.push;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** The modem keep-alive state: "idle" until the modem reports, then "modem_ok" or "modem_fail". */
public final class KaState implements StateSource {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicReference<StateSource> sourceRef = new AtomicReference<>(this);
    public volatile String state = "idle";
    public volatile String lastResult;

    @Override
    public String getState() {
        return state;
    }
}
