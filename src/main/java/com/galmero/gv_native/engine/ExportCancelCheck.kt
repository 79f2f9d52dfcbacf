package com.galmero.gv_native.engine

/** Whether the export was cancelled; composing polls it. */
class ExportCancelCheck(private val exporter: GvExporter) : () -> Boolean {
    override fun invoke(): Boolean = exporter.cancelled
}
