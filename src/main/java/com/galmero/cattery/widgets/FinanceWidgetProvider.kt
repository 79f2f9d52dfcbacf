/*
 * Draws the finance summary widget in a compact and a full layout that follow one path. Each loads
 * the finance snapshot and checks now against the stored reveal deadline, then shows an empty
 * placeholder, the amounts or a mask. The reveal state lives only in that preference, written and
 * cleared by FinanceRevealReceiver, so every render recomputes it. Shared helpers fill the
 * amounts, the sync line and the click target. The click target depends on the same reveal flag: a
 * masked widget asks to reveal, while a revealed one opens the finance section.
 */
package com.galmero.cattery.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.galmero.cattery.R
import kotlin.math.abs
import app.widget.CatteryWidgetBase
import app.widget.FinanceSnapshot
import app.widget.NumberFormats
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot

/**
 * 财务摘要组件：结余 / 收入 / 支出。结余为正显示为绿色、为负显示为红色，否则为中性色。
 *
 * 默认掩码显示金额；点击组件经 [FinanceRevealReceiver] 显形 15 秒，显形期间点击进入财务分区。
 * 无任何财务数字时显示占位，点击进入财务分区。同步时间仅在显形时显示。
 */
class FinanceWidgetProvider : CatteryWidgetBase() {

    override fun buildCompactViews(
        context: Context, localizedContext: Context, now: Long, slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_cattery_finance_compact)
        val snapshot = WidgetData.loadFinanceSummary(context)
        val prefs = WidgetData.getPrefs(context)
        val revealedUntil = prefs.getLong("widget_finance_revealed_until", 0L)
        // The comparison is strict: with a deadline of 1_015_000, a render at 1_014_999 reveals
        // and one at 1_015_000 masks. A missing key gives 0, so the widget starts masked.
        val show = now < revealedUntil

        views.setTextViewText(R.id.widget_finance_header, localizedContext.getString(R.string.widget_finance_heading))
        bindSyncedTime(views, localizedContext, snapshot, show, now)

        // 无任何财务数字时改显占位，点击进入财务分区。
        val hasData = snapshot.income != null || snapshot.expense != null || snapshot.net != null
        // The placeholder appears only when income, expense and net are all null; a single known
        // value is enough to take the normal path. This branch returns early with its own click
        // and skips bindRevealClick, so no reveal is offered.
        if (!hasData) {
            views.setViewVisibility(R.id.widget_finance_masked, View.GONE)
            views.setViewVisibility(R.id.widget_finance_revealed, View.GONE)
            views.setViewVisibility(R.id.widget_finance_empty, View.VISIBLE)
            views.setTextViewText(R.id.widget_finance_empty, localizedContext.getString(R.string.widget_finance_empty))
            views.setOnClickPendingIntent(
                R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("finance", emptyList())),
            )
            return views
        }

        // Amounts are written only on the revealed branch. The masked branch writes fixed text, so
        // the masked layout never receives the real figures.
        views.setViewVisibility(R.id.widget_finance_empty, View.GONE)
        // 显形 → 金额可见；掩码 → 结余遮为「∗∗∗∗」+「点击显露」提示。
        if (show) {
            views.setViewVisibility(R.id.widget_finance_masked, View.GONE)
            views.setViewVisibility(R.id.widget_finance_revealed, View.VISIBLE)
            fillFinanceValues(views, context, localizedContext, snapshot)
        } else {
            views.setViewVisibility(R.id.widget_finance_revealed, View.GONE)
            views.setViewVisibility(R.id.widget_finance_masked, View.VISIBLE)
            views.setTextViewText(R.id.widget_finance_mask, "\u00a5 \u2217\u2217\u2217\u2217")
            views.setTextViewText(R.id.widget_finance_hint, localizedContext.getString(R.string.widget_finance_tap_reveal))
        }
        bindRevealClick(views, context, show, slot)
        return views
    }

    override fun buildFullViews(
        context: Context, localizedContext: Context, now: Long, slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_cattery_finance)
        val snapshot = WidgetData.loadFinanceSummary(context)
        val prefs = WidgetData.getPrefs(context)
        val revealedUntil = prefs.getLong("widget_finance_revealed_until", 0L)
        val show = now < revealedUntil

        views.setTextViewText(R.id.widget_finance_header, localizedContext.getString(R.string.widget_finance_heading))
        bindSyncedTime(views, localizedContext, snapshot, show, now)

        // 无任何财务数字时改显占位，点击进入财务分区。
        val hasData = snapshot.income != null || snapshot.expense != null || snapshot.net != null
        // The full layout has separate mask, hint and ledger views, so its empty state hides four
        // views before showing the placeholder, where the compact one hides two.
        if (!hasData) {
            views.setViewVisibility(R.id.widget_finance_mask, View.GONE)
            views.setViewVisibility(R.id.widget_finance_revealed, View.GONE)
            views.setViewVisibility(R.id.widget_finance_ledger, View.GONE)
            views.setViewVisibility(R.id.widget_finance_hint, View.GONE)
            views.setViewVisibility(R.id.widget_finance_empty, View.VISIBLE)
            views.setTextViewText(R.id.widget_finance_empty, localizedContext.getString(R.string.widget_finance_empty))
            views.setOnClickPendingIntent(
                R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("finance", emptyList())),
            )
            return views
        }

        views.setViewVisibility(R.id.widget_finance_empty, View.GONE)
        // 显形 → 结余 + 收入 / 支出 可见；掩码 → 结余遮为「∗∗∗∗」+「点击显露」提示。
        if (show) {
            views.setViewVisibility(R.id.widget_finance_mask, View.GONE)
            views.setViewVisibility(R.id.widget_finance_hint, View.GONE)
            views.setViewVisibility(R.id.widget_finance_revealed, View.VISIBLE)
            views.setViewVisibility(R.id.widget_finance_ledger, View.VISIBLE)
            fillFinanceValues(views, context, localizedContext, snapshot)
        } else {
            views.setViewVisibility(R.id.widget_finance_revealed, View.GONE)
            views.setViewVisibility(R.id.widget_finance_ledger, View.GONE)
            views.setViewVisibility(R.id.widget_finance_mask, View.VISIBLE)
            views.setTextViewText(R.id.widget_finance_mask, "\u00a5 \u2217\u2217\u2217\u2217")
            views.setViewVisibility(R.id.widget_finance_hint, View.VISIBLE)
            views.setTextViewText(R.id.widget_finance_hint, localizedContext.getString(R.string.widget_finance_tap_reveal))
        }
        bindRevealClick(views, context, show, slot)
        return views
    }

    /** 写入结余（带符号与配色）及收入 / 支出的标签和数值；缺失的数值显示为「—」。 */
    private fun fillFinanceValues(
        views: RemoteViews, context: Context, localizedContext: Context, snapshot: FinanceSnapshot,
    ) {
        views.setTextViewText(R.id.widget_finance_amount_label, localizedContext.getString(R.string.widget_finance_balance))
        // Net comes from resolveNet() and may be null. The sign is added by hand and only the
        // magnitude is formatted, so -1234.5 becomes a minus, then the currency prefix, then the
        // formatted 1234.5.
        val net = snapshot.resolveNet()
        views.setTextViewText(
            R.id.widget_finance_amount,
            if (net == null) "\u00a5 \u2014"
            else (if (net < 0.0) "-" else "") + "\u00a5 " + NumberFormats.AMOUNT_FORMAT.format(abs(net)),
        )
        // A net of exactly zero falls to the else branch and shares the muted color with a missing
        // net.
        val netColor = when {
            net == null -> R.color.cattery_muted
            net > 0.0 -> R.color.cattery_green
            net < 0.0 -> R.color.cattery_red
            else -> R.color.cattery_muted
        }
        WidgetData.setRemoteTextColor(views, context, R.id.widget_finance_amount, netColor)

        views.setTextViewText(R.id.widget_finance_income_label, localizedContext.getString(R.string.widget_finance_income))
        // Income and expense are formatted as given, with no sign or color, and each falls back to
        // the dash on its own.
        views.setTextViewText(
            R.id.widget_finance_income,
            snapshot.income?.let { NumberFormats.AMOUNT_FORMAT.format(it) } ?: "\u2014",
        )
        views.setTextViewText(R.id.widget_finance_expense_label, localizedContext.getString(R.string.widget_finance_expense))
        views.setTextViewText(
            R.id.widget_finance_expense,
            snapshot.expense?.let { NumberFormats.AMOUNT_FORMAT.format(it) } ?: "\u2014",
        )
    }

    /** 仅在显形时显示同步时间；无同步时间时隐藏该行。 */
    private fun bindSyncedTime(
        views: RemoteViews, context: Context, snapshot: FinanceSnapshot, show: Boolean, now: Long,
    ) {
        // Masked renders pass null here, which hides the line. A null or empty result from
        // formatSyncedAgo hides it too, and the text is then cleared to an empty string.
        val syncedAgo = if (show) WidgetData.formatSyncedAgo(context, snapshot.syncedAtMs, now) else null
        views.setViewVisibility(
            R.id.widget_finance_synced,
            if (!syncedAgo.isNullOrEmpty()) View.VISIBLE else View.GONE,
        )
        views.setTextViewText(R.id.widget_finance_synced, syncedAgo ?: "")
    }

    /**
     * 绑定组件点击：显形态（[show]）点击进入财务分区；掩码态点击 -> 显露 15 秒
     * ([FinanceRevealReceiver.ACTION_FINANCE_REVEAL])，请求码按组件实例区分。
     */
    private fun bindRevealClick(views: RemoteViews, context: Context, show: Boolean, slot: WidgetSlot) {
        // The reveal request code is the hash of a per-widget string, so widget 42 uses
        // "finance:42".hashCode() and gets its own PendingIntent. The deadline, however, is one
        // shared preference key, so a reveal from any instance unmasks every finance widget at its
        // next render.
        val click: PendingIntent = if (show) {
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("finance", emptyList()))
        } else {
            PendingIntent.getBroadcast(
                context,
                ("finance:${slot.appWidgetId}").hashCode(),
                Intent(context, FinanceRevealReceiver::class.java)
                    .setAction(FinanceRevealReceiver.ACTION_FINANCE_REVEAL),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        views.setOnClickPendingIntent(R.id.widget_root, click)
    }

    /**
     * The receiver adds this value to the current time to get the deadline and divides it by 1000
     * for its log, so changing it changes both the window and the logged seconds.
     */
    companion object {
        /** 单次显露时长。 */
        const val FINANCE_REVEAL_MS = 15000L
    }
}
