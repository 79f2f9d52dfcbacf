/*
 * Handles reveal and mask broadcasts for the shop-orders widget, like the finance receiver but
 * gated on the snapshot's canSeeMoney flag. A permitted reveal stores a deadline 15 seconds ahead
 * and schedules an alarm that sends the mask broadcast back here. Both branches then redraw the
 * orders widget, and the mask branch deletes the deadline first.
 */
package com.galmero.cattery.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.widget.WidgetData
import app.widget.WidgetUpdater

/**
 * 商城订单组件「指尖睿智」：[ACTION_ORDERS_REVEAL] 在允许查看金额时显形 15 秒，并预约闹钟在到点时
 * 投递 [ACTION_ORDERS_MASK] 回掩；[ACTION_ORDERS_MASK] 立即回掩。
 *
 * 显形截止时刻写入 SharedPreferences `widget_shop_orders_revealed_until`；两个分支都会刷新一次订单组件。
 */
class ShopOrdersRevealReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        when (intent.action) {
            ACTION_ORDERS_REVEAL -> {
                val snapshot = WidgetData.loadShopOrders(appCtx)
                // Only an explicit true reveals. False or null leaves the preference untouched and
                // schedules nothing, yet the widget is still redrawn below.
                if (snapshot.canSeeMoney == true) {
                    // Each permitted tap restarts the window; for example, a tap at 2_000_000 ms
                    // stores 2_015_000.
                    val until = System.currentTimeMillis() + ORDERS_REVEAL_MS
                    WidgetData.getPrefs(appCtx).edit().putLong("widget_shop_orders_revealed_until", until).apply()
                    // 预约精确闹钟在到点时回掩（与财务组件一致）。
                    val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    if (am != null) {
                        // The request code is the same on every reveal, so a later reveal's alarm
                        // replaces the pending one instead of stacking.
                        val maskPending = PendingIntent.getBroadcast(
                            appCtx,
                            ORDERS_MASK_ALARM_REQ,
                            Intent(appCtx, ShopOrdersRevealReceiver::class.java).setAction(ACTION_ORDERS_MASK),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        try {
                            // Without exact-alarm permission on Android 12 and later, the inexact
                            // alarm may hide the amounts late. A scheduling failure is only
                            // logged, and the refresh after this block still runs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                                am.set(AlarmManager.RTC_WAKEUP, until, maskPending)
                            else
                                am.setExact(AlarmManager.RTC_WAKEUP, until, maskPending)
                        } catch (e: Throwable) {
                            Log.w("CatteryWidget", "回掩闹钟排程失败: ${e.message}")
                        }
                    }
                    Log.i("CatteryWidget", "今日成交显形 ${ORDERS_REVEAL_MS / 1000} 秒，到点 $until 自动回掩")
                }
                WidgetUpdater.refreshProvider(appCtx, ShopOrdersWidgetProvider::class.java)
            }
            ACTION_ORDERS_MASK -> {
                // 到点闹钟触发回掩。
                appCtx.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                    .edit().remove("widget_shop_orders_revealed_until").apply()
                WidgetUpdater.refreshProvider(appCtx, ShopOrdersWidgetProvider::class.java)
            }
        }
    }

    companion object {
        const val ACTION_ORDERS_REVEAL = "com.galmero.cattery.WIDGET_ORDERS_REVEAL"
        const val ACTION_ORDERS_MASK = "com.galmero.cattery.WIDGET_ORDERS_MASK"
        private const val ORDERS_MASK_ALARM_REQ = 9202
        /**
         * This is a separate constant from FinanceWidgetProvider.FINANCE_REVEAL_MS, so changing
         * one window leaves the other as it is.
         */
        private const val ORDERS_REVEAL_MS = 15000L
    }
}
