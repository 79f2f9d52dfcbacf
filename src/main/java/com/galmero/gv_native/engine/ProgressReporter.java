/*
 * Callback fed a zero-based frame index that throttles export progress. It sends an
 * export.progress map through the exporter's progressCallback, posts a notification update when
 * the whole-number percent changes, and records framesDoneAt once the last frame arrives. All of
 * this state is kept in the exporter's fields.
 */
package com.galmero.gv_native.engine;

import android.os.SystemClock;

import callbacks.Callback;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ProgressReporter implements Callback {
    public final GvExporter exporter;
    public final int total;

    public ProgressReporter(GvExporter gvExporter, int total) {
        this.exporter = gvExporter;
        this.total = total;
    }

    @Override
    public final void invoke(Object obj) {
        int index = (Integer) obj;
        long now = SystemClock.elapsedRealtime();
        GvExporter gvExporter = this.exporter;
        long elapsed = now - gvExporter.lastReportAt;
        int total = this.total;
        // Report at most every 100 ms, but always report the last frame
        if (elapsed >= 100 || index + 1 >= total) {
            gvExporter.lastReportAt = now;
            gvExporter.progressCallback.invoke(MapsKt.mapOf(new Pair("type", "export.progress"), new Pair("id", gvExporter.id), new Pair("done", index + 1), new Pair("total", total), new Pair("stage", "video")));
            // Long arithmetic and max(1, total) guard against overflow and a zero total; index 49
            // of 200 gives 50 * 100 / 200 = 25.
            int percent = (int) ((index + 1) * 100L / Math.max(1, total));
            if (percent != gvExporter.lastPercent) {
                gvExporter.lastPercent = percent;
                gvExporter.handler.post(new ExportNotificationUpdate(gvExporter, percent));
            }
        }
        // Checking for 0 keeps the first completion time if the last index is reported again.
        if (index + 1 >= total && gvExporter.framesDoneAt == 0) {
            gvExporter.framesDoneAt = SystemClock.elapsedRealtime();
        }
    }
}
