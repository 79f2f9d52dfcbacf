/*
 * Collects push statistics in memory and appends them to per-kind files. getInstance gives one
 * process-wide manager; callers fill the two queue maps, and flushEvents or flushPerf move every
 * queued record into a list, empty the queue and hand the list to spool. spool appends one JSON
 * line per record under files/xmpush_stats, and both spool methods lock the manager so lines from
 * two writers never interleave. The queues have no lock of their own; DelayedUpload runs its
 * flushes on the single executor thread.
 */
package stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * Queues push statistics (events by type, perf records by key) on its one thread and spools them,
 * a JSON object a line, to files/xmpush_stats/ for the push service to upload.
 */
public final class StatManager {
    /** Milliseconds a queue below 10 records waits before it is flushed anyway. */
    public static int uploadDelay = 60_000;
    private static StatManager instance;

    /** Which kinds of statistics are collected. */
    public static final class Config {
        public boolean eventUploadEnabled = true;
        public boolean perfUploadEnabled = true;
    }

    public final Context context;
    public final Executor executor = Executors.newSingleThreadExecutor();
    public final EventQueue pendingEvents = new EventQueue();
    public final PerfQueue pendingPerf = new PerfQueue();
    private final Config config = new Config();

    private StatManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept, as its application context so no activity is held;
     * later arguments are ignored.
     */
    public static synchronized StatManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatManager(context.getApplicationContext());
        }
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public int eventCount() {
        int count = 0;
        for (Object list : pendingEvents.eventsByType.values()) {
            // Each value must be an ArrayList (a HashMap for perfCount), or the cast throws
            // ClassCastException.
            count += ((ArrayList) list).size();
        }
        return count;
    }

    public int perfCount() {
        int count = 0;
        for (Object map : pendingPerf.perfByKey.values()) {
            count += ((HashMap) map).size();
        }
        return count;
    }

    public void flushEvents() {
        ArrayList<ReportItem> items = new ArrayList<>();
        for (Object list : pendingEvents.eventsByType.values()) {
            items.addAll((ArrayList) list);
        }
        // Clearing after the copy means each record is spooled once; with nothing queued, spool
        // still runs and just opens the file.
        pendingEvents.eventsByType.clear();
        spool("event", items);
    }

    public void flushPerf() {
        ArrayList<ReportItem> items = new ArrayList<>();
        for (Object map : pendingPerf.perfByKey.values()) {
            items.addAll(((HashMap) map).values());
        }
        pendingPerf.perfByKey.clear();
        spool("perf", items);
    }

    /** The spool file of one kind of statistics. */
    public File spoolFile(String kind) {
        return new File(new File(context.getFilesDir(), "xmpush_stats"), kind);
    }

    /**
     * Append mode keeps earlier lines; a JSONException stops the batch, leaving earlier lines
     * written and dropping the rest, which the flush has already removed from the queue.
     */
    public synchronized void spool(String kind, ArrayList<ReportItem> items) {
        File file = spoolFile(kind);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            for (ReportItem item : items) {
                writer.write(item.toJson().toString());
                writer.write('\n');
            }
        } catch (IOException | JSONException e) {
            Logger.error("stats spool " + kind, e);
        }
    }

    public synchronized void spool(String kind, JSONObject record) {
        File file = spoolFile(kind);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(record.toString());
            writer.write('\n');
        } catch (IOException e) {
            Logger.error("stats spool " + kind, e);
        }
    }
}
