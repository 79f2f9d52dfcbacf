package listeners

import com.galmero.gv_native.engine.GvExporter

/** Whether the export was cancelled; composing polls it (kind 3). */
class ExporterLambda(private val exporter: GvExporter, val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = exporter.cancelled
}
