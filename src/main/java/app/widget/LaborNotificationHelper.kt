/*
 * Builds and posts, or cancels, one ongoing notification that mirrors a LaborState. Each call
 * either cancels NOTIFICATION_ID when labor is not running, or rebuilds the whole notification
 * under that same id, so callers can invoke it after every state change and the old one is
 * replaced. On Android O and later the low-importance "labor_mode" channel is created first,
 * because the builder posts to that channel id. Both layouts carry live chronometers derived from
 * wall-clock timestamps, and two actions carry "born" and "end" intents built by WidgetData.
 */
package app.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galmero.cattery.R

object LaborNotificationHelper {
    const val NOTIFICATION_ID = 9101

    fun updateLaborNotification(context: Context, state: LaborState) {
        val appContext = context.applicationContext
        // A start time of 0 or less means labor never started, so the active flag alone does not
        // show the notification.
        val shouldShow = state.active && state.laborStartMs > 0L
        if (!shouldShow) {
            // Cancelling is best-effort: any throwable is logged so that a state refresh never
            // fails here.
            try {
                NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
            } catch (e: Throwable) {
                Log.w("CatteryWidget", "取消产房通知失败: ${e.message}")
            }
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelContext = WidgetHelper.localizedContext(context)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel =
                NotificationChannel(
                    "labor_mode",
                    channelContext.getString(R.string.widget_labor_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description =
                        channelContext.getString(R.string.widget_labor_notification_channel_desc)
                    setShowBadge(false)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            // Android allows re-creating an existing channel and only updates its name and
            // description, so this can run on every call.
            notificationManager.createNotificationChannel(channel)
        }

        val widgetContext = WidgetHelper.localizedContext(appContext)
        val now = System.currentTimeMillis()
        // Chronometers count from an elapsedRealtime base, so the wall-clock start is shifted by
        // how long ago it was: if labor began 90000 ms ago and elapsedRealtime is 500000, the base
        // is 410000 and the timer shows 1:30.
        val laborElapsedRealtimeBase =
            SystemClock.elapsedRealtime() - (now - state.laborStartMs)
        val motherName = state.motherName
        // An empty name is shown as a dash so the title never has a blank slot.
        val motherNameDisplay = if (motherName.isEmpty()) "—" else motherName

        val title = widgetContext.getString(R.string.widget_labor_inline_title, motherNameDisplay)
        val status = widgetContext.getString(R.string.widget_labor_kitten_count_value, state.kittenCount)

        // 折叠态与展开态共用标题、状态与产程计时；展开态另含上一只出生后的计时
        val collapsedViews = RemoteViews(appContext.packageName, R.layout.widget_labor_notification).apply {
            setTextViewText(R.id.labor_notification_title, title)
            setTextViewText(R.id.labor_notification_status, status)
            setChronometer(R.id.labor_notification_timer_chrono, laborElapsedRealtimeBase, null, true)
        }
        val expandedViews = RemoteViews(appContext.packageName, R.layout.widget_labor_notification_big).apply {
            setTextViewText(R.id.labor_notification_title, title)
            setTextViewText(R.id.labor_notification_status, status)
            setChronometer(R.id.labor_notification_timer_chrono, laborElapsedRealtimeBase, null, true)
            setTextViewText(
                R.id.labor_notification_vaginal_label,
                widgetContext.getString(R.string.widget_labor_vaginal_delivery_label)
            )
            val last = state.lastBornMs
            // A lastBornMs of 0 or less means no kitten has been born yet, so the timer row is
            // hidden and the placeholder text is shown instead.
            if (last > 0L) {
                setViewVisibility(R.id.labor_notification_vaginal_chrono_row, View.VISIBLE)
                setViewVisibility(R.id.labor_notification_vaginal_none, View.GONE)
                setTextViewText(
                    R.id.labor_notification_vaginal_elapsed,
                    widgetContext.getString(R.string.widget_labor_vaginal_elapsed)
                )
                // This uses the same wall-clock to elapsedRealtime shift as the labor timer, but
                // counts from the last birth.
                val vaginalElapsedRealtimeBase =
                    SystemClock.elapsedRealtime() - (now - last)
                setChronometer(
                    R.id.labor_notification_vaginal_chrono,
                    vaginalElapsedRealtimeBase,
                    null,
                    true
                )
            } else {
                setViewVisibility(R.id.labor_notification_vaginal_chrono_row, View.GONE)
                setViewVisibility(R.id.labor_notification_vaginal_none, View.VISIBLE)
                setTextViewText(
                    R.id.labor_notification_vaginal_none,
                    widgetContext.getString(R.string.widget_labor_vaginal_delivery_none)
                )
            }
        }

        // The channel id must match the one created above. Ongoing, silent and alert-once keep
        // repeated updates from making noise or being dismissed.
        val builder =
            NotificationCompat.Builder(appContext, "labor_mode")
                .setSmallIcon(R.drawable.ic_widget_labor_24dp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(collapsedViews)
                .setCustomBigContentView(expandedViews)
                .setContentIntent(
                    WidgetHelper.buildOpenPendingIntent(
                        appContext,
                        WidgetHelper.buildBreedingUri(state.planId)
                    )
                )
                .addAction(
                    0, widgetContext.getString(R.string.widget_labor_action_kitten_born),
                    WidgetData.createLaborPendingIntent(appContext, "born")
                )
                .addAction(
                    0, widgetContext.getString(R.string.widget_labor_notification_action_end_labor_done),
                    WidgetData.createLaborPendingIntent(appContext, "end")
                )

        try {
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            Log.w("CatteryWidget", "产房通知未显示（缺 POST_NOTIFICATIONS）: ${e.message}")
        }
    }
}
