/*
 * Process-wide singleton that holds the application context, the keep-alive counters and a
 * one-thread scheduler for delayed jobs. postDelayed and removeJob share the jobs map under the
 * instance lock. Each scheduled task removes its own entry before it runs, so a job with the same
 * id can be queued again while the earlier one is still running. Failures raise a counter and
 * record the last state and reason. reportStats spools a map to the stats store only after some
 * caller has supplied a context.
 */
package app.push;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import counter.KaCounters;
import stats.StatManager;
import statsupload.DelayedUpload;

/**
 * The push client's delayed jobs (one pending job per id) and its keep-alive counters and failure
 * reports.
 */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public Context context;
    public final KaCounters counters = new KaCounters();
    /** The last keep-alive failure: "state:reason". */
    public String lastFailure;
    /**
     * A single thread, so jobs run one at a time in order of their due time.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private final Map<String, ScheduledFuture<?>> jobs = new HashMap<>();

    private ConfigManager() {
    }

    /** The one manager; a context given here is kept when it has none yet. */
    public static ConfigManager getInstance(Context context) {
        synchronized (INSTANCE) {
            // Only the first non-null context is kept, reduced to its application context, and
            // later calls cannot replace it.
            if (INSTANCE.context == null && context != null) {
                INSTANCE.context = context.getApplicationContext();
            }
        }
        return INSTANCE;
    }

    /** Runs the job after delay ms, unless a job with its id is already waiting. */
    public synchronized void postDelayed(Runnable job, int delay) {
        // DelayedUpload jobs are deduplicated by their own id. Any other runnable is keyed by its
        // identity hash, so only posting the same object twice counts as a duplicate.
        String id = job instanceof DelayedUpload ? ((DelayedUpload) job).jobId() : String.valueOf(System.identityHashCode(job));
        ScheduledFuture<?> pending = jobs.get(id);
        // A finished or cancelled future reports done, so it no longer blocks a new job with that
        // id.
        if (pending != null && !pending.isDone()) {
            return;
        }
        jobs.put(id, scheduler.schedule(() -> {
            synchronized (ConfigManager.this) {
                jobs.remove(id);
            }
            job.run();
        }, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void removeJob(String id) {
        ScheduledFuture<?> pending = jobs.remove(id);
        if (pending != null) {
            // cancel(false) stops a job that has not started yet but lets a running job finish.
            pending.cancel(false);
        }
    }

    public void recordFailure(String state, String reason) {
        counters.failureCount.incrementAndGet();
        lastFailure = state + ":" + reason;
    }

    /** The keep-alive chain broke: the next success counts as a first success again. */
    public void onKeepAliveFailed() {
        counters.firstSuccessTime.set(0L);
    }

    public static void putCommonFields(HashMap map) {
        map.put("model", Build.MODEL);
        map.put("os_version", Build.VERSION.SDK_INT);
        map.put("sdk_version", "7_12_4-C");
    }

    /** Spools the map with the statistics ("ka"); dropped while no context is known. */
    public static void reportStats(HashMap map) {
        Context context = INSTANCE.context;
        if (context != null) {
            StatManager.getInstance(context).spool("ka", new JSONObject(map));
        }
    }
}
