/*
 * Builds the ongoing export progress notification, creating its channel first whenever the
 * NotificationManager does not have it yet.
 */
package com.galmero.gv_native

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.widget.PlatformCompat
import com.galmero.cattery.R

/** The export's foreground notification on channel "gv_export". */
object ExportNotification {
    const val EXPORT_NOTIFICATION_ID = 9301

    /** [percent] 0..100 shows a bar; a negative value shows an indeterminate one. */
    @JvmStatic
    fun createNotification(context: Context, percent: Int): Notification {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is looked up on each call and created only when missing, so repeated calls
        // reuse it.
        if (PlatformCompat.getExportChannel(nm) == null) nm.createNotificationChannel(PlatformCompat.createExportChannel())
        // setOnlyAlertOnce keeps progress updates silent. A percent of 40 shows 40 of 100, while
        // -1 shows 0 with the indeterminate flag set.
        return PlatformCompat.createExportNotificationBuilder(context)
            .setSmallIcon(R.drawable.ic_export_24dp)
            .setContentTitle(context.getString(R.string.gv_export_notification_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent.coerceAtLeast(0), percent < 0)
            .build()
    }
}
