package com.galmero.gv_native.engine

import android.os.Debug
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

/** While an export runs, polls the Transformer's progress, reported as the "video" stage, and the peak memory. */
class ExportProgressPoller(private val exporter: GvExporter) : Runnable {
    private val holder = ProgressHolder()

    override fun run() {
        if (exporter.finished) return
        // Peak memory in KB: ExporterListener divides it by 1024 for MB.
        val rt = Runtime.getRuntime()
        val usedKb = (rt.totalMemory() - rt.freeMemory() + Debug.getNativeHeapAllocatedSize()) / 1024
        if (usedKb > exporter.peakMemoryKb) exporter.peakMemoryKb = usedKb
        val transformer = exporter.transformer
        if (transformer != null && transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            exporter.reportProgress(done = holder.progress * 10, stage = "video")
        }
        exporter.handler.postDelayed(this, 500)
    }
}
