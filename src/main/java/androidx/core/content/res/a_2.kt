package androidx.core.content.res

import app.export3.GvExporter

/** Shows the export's whole percent in the foreground notification (kind 3). */
class a_2(private val exporter: GvExporter, private val percent: Int, val kind: Int) : Runnable {
    override fun run() {
        throw UnsupportedOperationException("not yet: export")
    }
}
