/*
 * Handles quick actions from the labor notification. A broadcast with the expected action is
 * dispatched on its op extra: it either clears the labor state or records one more birth and
 * redraws the notification with the updated state.
 */
package com.galmero.cattery.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.widget.LaborNotificationHelper
import app.widget.WidgetData

/**
 * 助产通知的快捷操作接收器：只处理 Action 为 [ACTION_LABOR_ACTION] 的广播，
 * 按额外字段 `op` 分派：`born`（新生 +1）/ `end`（结束助产）。
 */
class LaborActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with other actions are ignored, and so are unknown or missing op values,
        // which match no branch.
        if (intent.action != ACTION_LABOR_ACTION) return
        val appCtx = context.applicationContext
        when (intent.getStringExtra(OP_EXTRA)) {
            OP_STOP -> {
                // "结束助产"：清除助产状态。
                WidgetData.clearLaborState(appCtx)
            }
            OP_BORN -> {
                val current = WidgetData.loadLaborState(appCtx)
                // A birth tap that arrives while the state is inactive changes nothing. The state
                // is saved before the notification is updated, so the notification shows what was
                // stored.
                if (!current.active) return
                val next = current.copy(kittenCount = current.kittenCount + 1, lastBornMs = System.currentTimeMillis())
                WidgetData.saveLaborState(appCtx, next)
                // 保存后刷新助产通知（计数 +1、记录最近一次新生时间）。
                LaborNotificationHelper.updateLaborNotification(appCtx, next)
            }
        }
    }

    private companion object {
        const val ACTION_LABOR_ACTION = "com.galmero.cattery.WIDGET_LABOR_ACTION"
        const val OP_EXTRA = "op"
        const val OP_BORN = "born"
        const val OP_STOP = "end"
    }
}
