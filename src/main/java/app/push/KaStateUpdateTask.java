/*
 * Runnable that stores a modem result string on a KaState and turns the event code into a
 * keep-alive state label when run.
 */
package app.push;

/** Applies a modem result to the keep-alive state: event 4 is a success, 5 a failure. */
public final class KaStateUpdateTask implements Runnable {
    public final KaState state;
    public final String result;
    public final int event;

    public KaStateUpdateTask(KaState state, String result, int event) {
        this.state = state;
        this.result = result;
        this.event = event;
    }

    @Override
    public void run() {
        state.lastResult = result;
        // Only event 4 gives modem_ok; every other code, not just 5, gives modem_fail.
        state.state = event == 4 ? "modem_ok" : "modem_fail";
    }
}
