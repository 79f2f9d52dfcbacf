package com.galmero.gv_native.engine

import android.app.NotificationManager
import android.content.Context
import com.galmero.gv_native.ExportNotification
import com.galmero.gv_native.GvExportService

/** Shows the export's whole percent in the foreground notification. */
class ExportNotificationUpdate(private val exporter: GvExporter, private val percent: Int) : Runnable {
    override fun run() {
        if (exporter.finished || !GvExportService.running) return
        val nm = exporter.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ExportNotification.EXPORT_NOTIFICATION_ID, ExportNotification.createNotification(exporter.context, percent))
    }
}
