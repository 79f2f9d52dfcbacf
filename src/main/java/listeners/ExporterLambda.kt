package listeners

import app.export3.GvExporter

/** Whether the export was cancelled; composing polls it (kind 3). */
class ExporterLambda(private val exporter: GvExporter, val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = exporter.cancelled
}
