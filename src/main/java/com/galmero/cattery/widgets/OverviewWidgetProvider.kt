/*
 * Draws the overview widget in two layouts from the same inputs: the overview snapshot and an
 * overdue to-do count from resolveTodoCount. The compact layout fills a four-row table through
 * setRowValue and the fixed rows list. The full layout picks one headline number and a subline.
 * Both show a placeholder only when all four snapshot counts and the to-do count are null, and
 * both send taps to the to-do page or the overview section depending on that count.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.galmero.cattery.R
import app.widget.CatteryWidgetBase
import app.widget.OverviewSnapshot
import app.widget.TableCell
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot

/**
 * 概览组件：以四行「标签 -> 数值」表（紧凑形态）或单个主数值（全尺寸形态）展示概览计数与
 * 逾期待办数。无任何数据时显示占位，点击进入概览分区。
 *
 * 逾期待办数大于 0 时，点击（或点击待办行）进入待办页面。
 */
class OverviewWidgetProvider : CatteryWidgetBase() {

    override fun buildCompactViews(
        context: Context, localizedContext: Context, now: Long, slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_cattery_overview_compact)
        val overview = WidgetData.loadOverview(context)
        val todoCount = resolveTodoCount(context, overview, now)
        views.setTextViewText(R.id.widget_overview_heading, localizedContext.getString(R.string.widget_overview_heading))
        // A null result writes an empty string into the sync line without changing its visibility.
        val syncedAgo = WidgetData.formatSyncedAgo(localizedContext, overview.syncedAtMs, now)
        views.setTextViewText(R.id.widget_overview_synced, syncedAgo ?: "")
        // minors counts toward having data although no row shows it. A snapshot holding only
        // minors, with no to-do count, therefore draws the table with a dash in all four rows.
        val allMissing = overview.forSale == null && overview.minors == null
            && overview.breeding == null && overview.parents == null

        if (allMissing && todoCount == null) {
            views.setViewVisibility(R.id.widget_overview_grid, View.GONE)
            views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE)
            views.setTextViewText(R.id.widget_placeholder, localizedContext.getString(R.string.widget_overview_empty))
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("overview", emptyList())))
            return views
        }

        views.setViewVisibility(R.id.widget_placeholder, View.GONE)
        views.setViewVisibility(R.id.widget_overview_grid, View.VISIBLE)
        setRowValue(views, context, rows[0], localizedContext.getString(R.string.widget_overview_for_sale),
            overview.forSale, R.color.cattery_green)
        // The to-do row turns red only for a positive count. Both 0 and null stay muted, and null
        // shows as the dash.
        setRowValue(views, context, rows[1], localizedContext.getString(R.string.widget_overview_overdue),
            todoCount, if ((todoCount ?: 0) > 0) R.color.cattery_red else R.color.cattery_muted)
        setRowValue(views, context, rows[2], localizedContext.getString(R.string.widget_overview_breeding),
            overview.breeding, R.color.cattery_muted)
        setRowValue(views, context, rows[3], localizedContext.getString(R.string.widget_overview_parents),
            overview.parents, R.color.cattery_muted)
        // 点击待办行进入待办页面，其余区域进入概览分区。
        views.setOnClickPendingIntent(rows[1].container,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(1, null)))
        // The to-do row gets its own click target and the root gets the rest. The row target is
        // set even when the count is 0 or null.
        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("overview", emptyList())))
        return views
    }

    override fun buildFullViews(
        context: Context, localizedContext: Context, now: Long, slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_cattery_overview)
        val overview = WidgetData.loadOverview(context)
        val todoCount = resolveTodoCount(context, overview, now)
        views.setTextViewText(R.id.widget_overview_heading, localizedContext.getString(R.string.widget_overview_heading))
        val forSale = overview.forSale
        val allMissing = forSale == null && overview.minors == null
            && overview.breeding == null && overview.parents == null

        if (allMissing && todoCount == null) {
            views.setViewVisibility(R.id.widget_overview_compact_main, View.GONE)
            views.setViewVisibility(R.id.widget_overview_compact_sub, View.GONE)
            views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE)
            views.setTextViewText(R.id.widget_placeholder, localizedContext.getString(R.string.widget_overview_empty))
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("overview", emptyList())))
            return views
        }

        views.setViewVisibility(R.id.widget_placeholder, View.GONE)
        views.setViewVisibility(R.id.widget_overview_compact_main, View.VISIBLE)
        views.setViewVisibility(R.id.widget_overview_compact_sub, View.VISIBLE)
        // 有逾期待办时以待办数为主数值，否则显示在售数。
        val hasTodo = (todoCount ?: 0) > 0
        if (hasTodo) {
            views.setTextViewText(R.id.widget_overview_label_0, localizedContext.getString(R.string.widget_overview_overdue))
            views.setTextViewText(R.id.widget_overview_value_0, todoCount?.toString() ?: "\u2014")
            WidgetData.setRemoteTextColor(views, context, R.id.widget_overview_value_0, R.color.cattery_red)
            // Without a for-sale count, the subline falls back to the heading text.
            val subline = if (forSale != null) {
                localizedContext.getString(R.string.widget_overview_for_sale) + " " + forSale
            } else {
                localizedContext.getString(R.string.widget_overview_heading)
            }
            views.setTextViewText(R.id.widget_overview_compact_sub, subline)
        } else {
            views.setTextViewText(R.id.widget_overview_label_0, localizedContext.getString(R.string.widget_overview_for_sale))
            views.setTextViewText(R.id.widget_overview_value_0, forSale?.toString() ?: "\u2014")
            WidgetData.setRemoteTextColor(views, context, R.id.widget_overview_value_0, R.color.cattery_green)
            views.setTextViewText(R.id.widget_overview_compact_sub, localizedContext.getString(R.string.widget_overview_all_clear))
        }
        // The whole widget follows the headline choice: it opens the to-do page when overdue items
        // exist and the overview section otherwise.
        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context,
                if (hasTodo) WidgetHelper.buildTodoUri(1, null) else WidgetHelper.buildUri("overview", emptyList())))
        return views
    }

    companion object {

        /** 计数表四行的行 / 标签 / 数值 id（按显示顺序）。 */
        private val rows = listOf(
            TableCell(R.id.widget_overview_cell_0, R.id.widget_overview_label_0, R.id.widget_overview_value_0),
            TableCell(R.id.widget_overview_cell_1, R.id.widget_overview_label_1, R.id.widget_overview_value_1),
            TableCell(R.id.widget_overview_cell_2, R.id.widget_overview_label_2, R.id.widget_overview_value_2),
            TableCell(R.id.widget_overview_cell_3, R.id.widget_overview_label_3, R.id.widget_overview_value_3),
        )

        /** 把一条计数行标签 + 数值写入 [row]；[value] 为空时显示为「—」。 */
        private fun setRowValue(views: RemoteViews, context: Context, row: TableCell, label: String, value: Int?, colorRes: Int) {
            views.setTextViewText(row.label, label)
            views.setTextViewText(row.value, value?.toString() ?: "\u2014")
            WidgetData.setRemoteTextColor(views, context, row.value, colorRes)
        }

        /**
         * 解析逾期待办数：
         *  - 本地缓存的待办事件（`widget_todo_events`）非空时，按事件时间早于今天（无时间时按
         *    `isOverdue`）统计；
         *  - 概览快照的 `overdueTodos` 仅在其同步时间为今天时有效。
         * 两者都有时，本地事件的同步时间不早于快照同步时间才采用本地统计，否则采用快照值。
         * 两者均无时返回 `null`。
         */
        fun resolveTodoCount(context: Context, data: OverviewSnapshot, now: Long): Int? {
            // This checks only whether the stored string is blank; the events themselves come from
            // loadTodoEvents. A non-blank string that yields no events therefore gives a local
            // count of 0, not null, and 0 still takes part in the choice below.
            val rawEvents = WidgetData.getPrefs(context).getString("widget_todo_events", null)
            val overdueLocal = if (!rawEvents.isNullOrBlank()) {
                WidgetData.loadTodoEvents(context).count { event ->
                    val eventTime = event.eventTimestampMs
                    // An event with a timestamp counts when daysBetween(now, eventTime) is
                    // negative. Only events without a timestamp fall back to their own isOverdue
                    // flag.
                    if (eventTime != null) WidgetData.daysBetween(now, eventTime) < 0
                    else event.isOverdue
                }
            } else null
            val syncedAt = data.syncedAtMs
            // The snapshot's count is used only when it was synced on the same day as now; a
            // missing or non-positive sync time discards it.
            val dataToday = syncedAt != null && syncedAt > 0L &&
                WidgetData.daysBetween(syncedAt, now) == 0
            val overdueSnapshot = if (dataToday) data.overdueTodos else null
            // Take a snapshot synced today at 09:00 with 2 overdue, and local events counting 4.
            // If the events' syncedAt is 10:00, the result is 4; if it is 08:00 or missing, the
            // result is 2. Equal times keep the local count.
            return when {
                overdueLocal == null -> overdueSnapshot
                overdueSnapshot == null -> overdueLocal
                else -> {
                    val eventsSyncedAt = WidgetData.readJsonState(context, "widget_todo_events")
                        ?.let { WidgetData.optLongValue(it, "syncedAt") }
                    if (eventsSyncedAt == null || syncedAt == null || eventsSyncedAt < syncedAt)
                        overdueSnapshot else overdueLocal
                }
            }
        }

    }
}
