package app.export

import app.export3.ComposeResult
import app.export3.GvExporter

/**
 * Back on the exporter's handler after composing: kind 10 starts the Transformer on the composed
 * result, kind 11 fails the export with the error.
 */
class ExportTask(private val kind: Int, private val exporter: GvExporter, private val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                exporter.job = payload as ComposeResult
                throw UnsupportedOperationException("not yet: export")
            }
            else -> exporter.fail(payload as Throwable)
        }
    }
}
