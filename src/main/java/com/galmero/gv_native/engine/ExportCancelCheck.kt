package com.galmero.gv_native.engine

/** Whether the export was cancelled; composing polls it (kind 3). */
class ExportCancelCheck(private val exporter: GvExporter, val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = exporter.cancelled
}
