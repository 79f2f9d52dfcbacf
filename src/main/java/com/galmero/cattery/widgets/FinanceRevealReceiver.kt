/*
 * Handles two broadcasts for the finance widget. A reveal broadcast stores a deadline 15 seconds
 * ahead under widget_finance_revealed_until, which the provider reads. It then schedules an alarm
 * that later sends the mask broadcast back to this same receiver, and redraws the widget. The mask
 * broadcast deletes the deadline and redraws again. The provider decides visibility by comparing
 * the current time with that deadline, so the alarm's job is to force the redraw that hides the
 * amounts.
 */
package com.galmero.cattery.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.widget.WidgetUpdater

/**
 * 财务组件"指尖睿智"的广播接收器：掩码态下点击组件 -> [ACTION_FINANCE_REVEAL] 显形 15 秒，
 * 并预约闹钟在到点时投递 [ACTION_FINANCE_MASK] 回掩；[ACTION_FINANCE_MASK] 立即回掩。
 *
 * 显形截止时刻写入 SharedPreferences `widget_finance_revealed_until`；显隐均刷新一次财务组件
 * （渲染逻辑在 [FinanceWidgetProvider]）。
 */
class FinanceRevealReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        when (intent.action) {
            ACTION_FINANCE_REVEAL -> {
                // Each reveal restarts the window from now. For example, a tap at 1_000_000 ms
                // stores 1_015_000, and a second tap five seconds later moves it to 1_020_000.
                val until = System.currentTimeMillis() + FinanceWidgetProvider.FINANCE_REVEAL_MS
                appContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                    .edit().putLong("widget_finance_revealed_until", until).apply()
                // 预约精确闹钟在到点时回掩；无法使用精确闹钟时退回普通闹钟。
                val am = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (am != null) {
                    val maskIntent = Intent(appContext, FinanceRevealReceiver::class.java)
                        .setAction(ACTION_FINANCE_MASK)
                    // The fixed request code and identical intent give the same PendingIntent on
                    // every reveal. Scheduling it again therefore replaces the earlier alarm
                    // rather than adding a second one, and FLAG_UPDATE_CURRENT keeps a single
                    // entry.
                    val maskPending = PendingIntent.getBroadcast(
                        appContext,
                        FINANCE_MASK_ALARM_REQ,
                        maskIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    try {
                        // On Android 12 and later, exact alarms need permission; without it, the
                        // inexact alarm may fire late and the amounts stay drawn until that
                        // redraw. A scheduling failure is only logged, and the redraw below still
                        // runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                            am.set(AlarmManager.RTC_WAKEUP, until, maskPending)
                        else
                            am.setExact(AlarmManager.RTC_WAKEUP, until, maskPending)
                    } catch (e: Throwable) {
                        Log.w("CatteryWidget", "回掩闹钟排程失败: ${e.message}")
                    }
                }
                WidgetUpdater.refreshProvider(appContext, FinanceWidgetProvider::class.java)
                Log.i("CatteryWidget", "收支显形 ${FinanceWidgetProvider.FINANCE_REVEAL_MS / 1000} 秒，到点 $until 自动回掩")
            }
            // Removing the key makes the provider read its default of 0, which is never greater
            // than now, so the next render is masked.
            ACTION_FINANCE_MASK -> {
                // 立即回掩（由到点闹钟触发）。
                appContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                    .edit().remove("widget_finance_revealed_until").apply()
                WidgetUpdater.refreshProvider(appContext, FinanceWidgetProvider::class.java)
            }
        }
    }

    companion object {
        const val ACTION_FINANCE_REVEAL = "com.galmero.cattery.WIDGET_FINANCE_REVEAL"
        const val ACTION_FINANCE_MASK = "com.galmero.cattery.WIDGET_FINANCE_MASK"
        private const val FINANCE_MASK_ALARM_REQ = 9201
    }
}
