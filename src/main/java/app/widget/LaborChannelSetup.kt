/*
 * Applies the labor-mode settings to a NotificationChannel: no badge, no vibration, and private
 * lockscreen visibility, which hides the content on a secure lockscreen.
 */
package app.widget

import android.app.Notification
import android.app.NotificationChannel

/** The labor-mode channel settings, as LaborNotificationHelper applies them. */
object LaborChannelSetup {
    fun prepareChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.enableVibration(false)
    }

    fun completeChannel(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }
}
