/*
 * Counts register requests left unanswered for 30 s in a preference. start posts this runnable on
 * the handler, run adds 1 when the delay passes, and stop or reset takes back the post before it
 * fires; reset also sets the count to 0.
 */
package timeout;

import android.content.SharedPreferences;
import android.os.Handler;

/** Counts register requests that got no answer within 30 s (pref registerTimeoutCount). */
public final class TimeoutCounter implements Runnable {
    public static final long TIMEOUT_MS = 30_000L;
    private final Handler handler;

    public TimeoutCounter(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        // Each start posts one more callback, and removeCallbacks in stop drops all of them at
        // once.
        handler.postDelayed(this, TIMEOUT_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    /** An answer came: the wait ends and the count starts over. */
    public void reset() {
        stop();
        SharedPreferences preferences = TimeoutStore.INSTANCE.getPreferences();
        if (preferences != null) {
            preferences.edit().putInt("registerTimeoutCount", 0).apply();
        }
    }

    @Override
    public void run() {
        SharedPreferences preferences = TimeoutStore.INSTANCE.getPreferences();
        if (preferences != null) {
            preferences.edit().putInt("registerTimeoutCount", preferences.getInt("registerTimeoutCount", 0) + 1).apply();
        }
    }
}
