package androidx.core.content.res

import android.app.NotificationManager
import android.content.Context
import com.galmero.gv_native.engine.GvExporter
import com.galmero.gv_native.GvExportService
import utils.MapUtils

/** Shows the export's whole percent in the foreground notification (kind 3). */
class a_2(private val exporter: GvExporter, private val percent: Int, val kind: Int) : Runnable {
    override fun run() {
        if (exporter.finished || !GvExportService.running) return
        val nm = exporter.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(MapUtils.EXPORT_NOTIFICATION_ID, MapUtils.createNotification(exporter.context, percent))
    }
}
