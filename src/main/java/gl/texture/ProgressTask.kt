package gl.texture

import app.export3.GvExporter

/** While an export runs, polls the Transformer's progress and reports it as the "video" stage (kind 6). */
class ProgressTask(private val exporter: GvExporter, val kind: Int) : Runnable {
    override fun run() {
        throw UnsupportedOperationException("not yet: export")
    }
}
