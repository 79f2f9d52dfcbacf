/*
 * Renders the shop-orders home-screen widget in a compact and a full layout from one stored
 * snapshot, with the compact layout also reading a separately stored list of recent orders. Both
 * builders set the title and root tap target, then call bindEmptyState; only when it returns false
 * do they show the to-ship count and today's count. The compact builder also shows a revenue
 * amount that stays masked until a reveal deadline stored in shared preferences lies in the
 * future, followed by up to three recent orders with relative times. Enabling the widget schedules
 * an orders fetch with stats.
 */
package com.galmero.cattery.widgets

import app.widget.CatteryWidgetBase
import app.widget.ShopOrderRow
import app.widget.ShopOrdersSnapshot
import app.widget.ShopOrdersSyncer
import app.widget.TimedRow
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.galmero.cattery.R
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Holds no fields of its own, so every build reads the snapshot afresh and each redraw reflects
 * whatever was stored last.
 */
class ShopOrdersWidgetProvider : CatteryWidgetBase() {
    override fun buildCompactViews(
        context: Context,
        localized: Context,
        nowMs: Long,
        slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_shop_orders_compact)
        val snapshot = WidgetData.loadShopOrders(context)
        // Built with no order id and reused for the root, the orders card, the revealed revenue
        // block and the masked revenue block when a reveal is not allowed.
        val openIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildOrdersUri(null))

        views.setTextViewText(
            R.id.widget_compact_title,
            localized.getString(R.string.widget_shop_orders_title),
        )
        views.setOnClickPendingIntent(R.id.widget_root, openIntent)

        // When the shop is off or nothing at all is known, the status card takes over, and the
        // content block and sync line are hidden before returning so no stale figures remain
        // visible.
        if (bindEmptyState(views, localized, snapshot)) {
            views.setViewVisibility(R.id.widget_shop_orders_compact_content, View.GONE)
            views.setViewVisibility(R.id.widget_updated, View.GONE)
            return views
        }

        views.setViewVisibility(R.id.widget_shop_orders_compact_content, View.VISIBLE)
        val syncedAt = snapshot.syncedAtMs
        // A null or empty result hides the sync line instead of leaving an empty row.
        val syncedAgo = WidgetData.formatSyncedAgo(localized, syncedAt, nowMs)
        views.setViewVisibility(
            R.id.widget_updated,
            if (syncedAgo.isNullOrEmpty()) View.GONE else View.VISIBLE,
        )
        views.setTextViewText(R.id.widget_updated, syncedAgo.orEmpty())

        bindOrderCount(views, context, localized, snapshot)
        // Today's figures only apply while the last sync happened on the current day.
        views.setTextViewText(
            R.id.widget_todays_income_value,
            WidgetData.formatCount(
                localized,
                if (syncedAt != null && WidgetData.daysBetween(syncedAt, nowMs) != 0) null else snapshot.todayCount,
            ),
        )

        // canSeeMoney has three states: false swaps the revenue block for a no-access message,
        // true lets a tap on the masked amount send the reveal broadcast, and null shows the
        // masked amount but its tap only opens the app.
        val canViewRevenue = snapshot.canSeeMoney
        if (canViewRevenue == false) {
            views.setViewVisibility(R.id.widget_shop_orders_revenue, View.GONE)
            views.setViewVisibility(R.id.widget_shop_orders_revenue_no_access, View.VISIBLE)
            views.setTextViewText(
                R.id.widget_shop_orders_revenue_no_access,
                localized.getString(R.string.widget_shop_orders_revenue_no_access),
            )
        } else {
            views.setViewVisibility(R.id.widget_shop_orders_revenue_no_access, View.GONE)
            views.setViewVisibility(R.id.widget_shop_orders_revenue, View.VISIBLE)
            val allowed = canViewRevenue == true
            // The amount stays masked unless a reveal is still active.
            val revealed = allowed && nowMs < context.applicationContext
                .getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                .getLong("widget_shop_orders_revealed_until", 0L)
            // A missing preference reads as 0, so the amount stays masked until a deadline later
            // than nowMs is stored; once nowMs passes that deadline, the next redraw masks it
            // again.
            if (revealed) {
                // Like today's count, a snapshot synced on an earlier day yields no amount, and
                // the placeholder with a dash is shown instead.
                val amount = if (syncedAt != null && WidgetData.daysBetween(syncedAt, nowMs) != 0) {
                    null
                } else {
                    snapshot.todayAmount
                }
                val amountText = if (amount == null) {
                    "\u00a5 —"
                } else {
                    // The sign is taken off before formatting and put back as a prefix, so
                    // -1234.50 is formatted as 1,234.50 and then gets the minus sign in front of
                    // the currency sign.
                    val magnitude = amount.abs()
                    // Zero takes an explicit scale-0 value so that it always follows the
                    // whole-number path, whatever its original scale.
                    val stripped = if (magnitude.signum() == 0) {
                        BigDecimal(BigInteger.ZERO, 0)
                    } else {
                        magnitude.stripTrailingZeros()
                    }
                    // Decides between whole and two-decimal output from the value with trailing
                    // zeros removed: 1200.00 strips to scale -2 and prints as 1,200, while 1234.50
                    // strips to scale 1 and prints as 1,234.50.
                    val wholeNumber = magnitude.signum() == 0 || stripped.scale() <= 0
                    // Locale.US symbols fix the comma grouping and the dot decimal separator
                    // regardless of the device locale.
                    val format = DecimalFormat(
                        if (wholeNumber) "#,##0" else "#,##0.00",
                        DecimalFormatSymbols(Locale.US),
                    )
                    // Only matters when more than two decimals remain: 1.005 prints as 1.01.
                    format.roundingMode = RoundingMode.HALF_UP
                    val formatted = format.format(magnitude)
                    (if (amount.signum() < 0) "-\u00a5" else "\u00a5") + formatted
                }
                views.setTextViewText(R.id.widget_shop_orders_revenue_amount, amountText)
                // The revealed amount uses the revenue colour; the masked placeholder below uses
                // the income colour, so the two states look different.
                WidgetData.setRemoteTextColor(
                    views,
                    context,
                    R.id.widget_shop_orders_revenue_amount,
                    R.color.catteryws_revenue,
                )
                views.setTextViewText(
                    R.id.widget_shop_orders_revenue_hint,
                    localized.getString(R.string.widget_shop_orders_revenue_hint_revealed),
                )
                views.setOnClickPendingIntent(R.id.widget_shop_orders_revenue, openIntent)
            } else {
                views.setTextViewText(R.id.widget_shop_orders_revenue_amount, "\u00a5 \u2217\u2217\u2217\u2217")
                WidgetData.setRemoteTextColor(
                    views,
                    context,
                    R.id.widget_shop_orders_revenue_amount,
                    R.color.catteryws_income,
                )
                views.setTextViewText(
                    R.id.widget_shop_orders_revenue_hint,
                    localized.getString(R.string.widget_shop_orders_revenue_hint_masked),
                )
                // The request code is derived from the widget id, so each widget instance gets its
                // own broadcast PendingIntent instead of sharing one entry.
                val revenueClick = if (allowed) {
                    PendingIntent.getBroadcast(
                        context,
                        "orders:${slot.appWidgetId}".hashCode(),
                        Intent(context, ShopOrdersRevealReceiver::class.java)
                            .setAction(ShopOrdersRevealReceiver.ACTION_ORDERS_REVEAL),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                } else {
                    openIntent
                }
                views.setOnClickPendingIntent(R.id.widget_shop_orders_revenue, revenueClick)
            }
        }

        // Set before the list section because the two early returns below would otherwise skip it.
        views.setOnClickPendingIntent(R.id.widget_orders_card, openIntent)

        val total = snapshot.toShip
        // With nothing to ship, the empty message replaces the list and the recent-orders state is
        // never read.
        if (total == 0) {
            views.setTextViewText(
                R.id.widget_shop_orders_list_text,
                localized.getString(R.string.widget_shop_orders_empty),
            )
            views.setViewVisibility(R.id.widget_shop_orders_list, View.GONE)
            views.setViewVisibility(R.id.widget_shop_orders_list_text, View.VISIBLE)
            return views
        }

        // Caps rows at the three slots: a total of 5 gives 3, 2 gives 2, a negative total gives 0
        // (leading to the dash case below), and an unknown total allows all 3.
        val rowLimit = total?.let { totalCount ->
            totalCount.coerceIn(0, ROW_SLOTS.size)
        } ?: ROW_SLOTS.size

        // Missing state leaves the list empty, which ends in the dash placeholder rather than
        // hiding the section.
        val recent = WidgetData.readJsonState(context, "widget_shop_orders_recent")
        val recentOrders = if (recent == null) {
            emptyList()
        } else {
            // Entries without an id are dropped; a missing title becomes empty and is later shown
            // as a dash.
            WidgetData.toJsonObjects(recent.optJSONArray("recent")).mapNotNull { item ->
                val id = WidgetData.optLongValue(item, "id") ?: return@mapNotNull null
                val title = WidgetData.optNonEmptyString(item, "title") ?: ""
                // Oversized timestamps are scaled down to milliseconds.
                val createdAt = WidgetData.optLongValue(item, "at")?.let { raw ->
                    val ms = if (raw > 9999999999999L) raw / 1000 else raw
                    // For example, 1700000000000000 is above the threshold and becomes
                    // 1700000000000; a result of 0 or below becomes null and leaves that row's
                    // time text empty.
                    ms.takeIf { it > 0L }
                }
                ShopOrderRow(id, title, createdAt)
            }
        }
        // Order comes from the stored array; only the first rowLimit entries are shown.
        val rows = recentOrders.take(rowLimit)
        // Also reached when every stored entry lacked an id, or when rowLimit is 0.
        if (rows.isEmpty()) {
            views.setViewVisibility(R.id.widget_shop_orders_list, View.GONE)
            views.setViewVisibility(R.id.widget_shop_orders_list_text, View.VISIBLE)
            views.setTextViewText(R.id.widget_shop_orders_list_text, "—")
            return views
        }

        views.setViewVisibility(R.id.widget_shop_orders_list_text, View.GONE)
        views.setViewVisibility(R.id.widget_shop_orders_list, View.VISIBLE)

        // Used only for the absolute date of orders older than seven days.
        val loc = WidgetHelper.loadLocale(context)
        // Every slot is visited so that slots beyond the available orders are hidden instead of
        // keeping text from an earlier render.
        ROW_SLOTS.forEachIndexed { index, row ->
            val order = rows.getOrNull(index)
            if (order == null) {
                views.setViewVisibility(row.container, View.GONE)
                return@forEachIndexed
            }
            views.setViewVisibility(row.container, View.VISIBLE)
            // A blank title is shown as a dash so the row never looks empty.
            views.setTextViewText(
                row.title,
                order.title.takeIf { it.isNotBlank() } ?: "—",
            )
            val createdAt = order.atMs?.takeIf { it > 0L }
            val timeText = if (createdAt == null) {
                ""
            } else {
                // floorDiv rounds toward negative infinity, so a creation time slightly after
                // nowMs gives a negative count and reads as just now; 90 seconds gives 1, which
                // selects the singular minute string.
                val minutes = Math.floorDiv(nowMs - createdAt, 60000L)
                when {
                    minutes < 1L -> localized.getString(R.string.widget_time_just_now)
                    minutes < 60L -> {
                        val count = minutes.toInt()
                        localized.getString(
                            if (count == 1) R.string.widget_time_minute_ago else R.string.widget_time_minutes_ago,
                            count,
                        )
                    }
                    else -> {
                        // Whole hours, truncated: 119 minutes is 1 hour and 1500 minutes is 25
                        // hours, which moves on to the day branch.
                        val hours = (minutes / 60).toInt()
                        if (hours < 24) {
                            localized.getString(
                                if (hours == 1) R.string.widget_time_hour_ago else R.string.widget_time_hours_ago,
                                hours,
                            )
                        } else {
                            // Days come from daysBetween rather than from the elapsed hours; above
                            // 7 an absolute date in the localized pattern is shown instead of a
                            // relative time.
                            val days = WidgetData.daysBetween(createdAt, nowMs)
                            if (days > 7) {
                                WidgetData.formatDate(
                                    createdAt,
                                    localized.getString(R.string.widget_date_pattern),
                                    loc,
                                )
                            } else {
                                // Ensures an order at least 24 hours old never reads as zero days
                                // ago, even when daysBetween returns 0.
                                val shownDays = maxOf(days, 1)
                                localized.getString(
                                    if (shownDays == 1) R.string.widget_time_day_ago else R.string.widget_time_days_ago,
                                    shownDays,
                                )
                            }
                        }
                    }
                }
            }
            views.setTextViewText(row.time, timeText)
            // Each row opens the app on its own order, unlike the root tap, which opens the order
            // list.
            views.setOnClickPendingIntent(
                row.container,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildOrdersUri(order.id.toString())),
            )
        }

        return views
    }

    /**
     * Shows only the status card or the to-ship count and today's count; it has no revenue
     * section, no recent orders and no sync line.
     */
    override fun buildFullViews(
        context: Context,
        localized: Context,
        nowMs: Long,
        slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_shop_orders_full)
        val snapshot = WidgetData.loadShopOrders(context)

        views.setTextViewText(
            R.id.widget_compact_title,
            localized.getString(R.string.widget_shop_orders_title),
        )
        views.setOnClickPendingIntent(
            R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildOrdersUri(null)),
        )

        // The same empty-state rule as the compact builder, but here it hides the full content and
        // today's count.
        if (bindEmptyState(views, localized, snapshot)) {
            views.setViewVisibility(R.id.widget_shop_orders_full_content, View.GONE)
            views.setViewVisibility(R.id.widget_shop_orders_full_today, View.GONE)
            return views
        }

        views.setViewVisibility(R.id.widget_shop_orders_full_content, View.VISIBLE)
        views.setViewVisibility(R.id.widget_shop_orders_full_today, View.VISIBLE)

        bindOrderCount(views, context, localized, snapshot)
        val syncedAt = snapshot.syncedAtMs
        // The same staleness rule as the compact builder, written the other way round: the count
        // is shown when no sync time is known or when the sync happened today.
        views.setTextViewText(
            R.id.widget_shop_orders_full_today,
            WidgetData.formatCount(
                localized,
                if (syncedAt == null || WidgetData.daysBetween(syncedAt, nowMs) == 0) snapshot.todayCount else null,
            ),
        )

        return views
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Called after super so the base class setup runs before the first fetch is requested.
        ShopOrdersSyncer.scheduleShopOrdersFetch(context, withStats = true)
    }

    companion object {
        /**
         * Three rows, each naming its container, title and time views; the list size is the upper
         * limit on how many orders the compact builder shows.
         */
        private val ROW_SLOTS = listOf(
            TimedRow(R.id.widget_shop_orders_row_1, R.id.widget_shop_orders_row_1_title, R.id.widget_shop_orders_row_1_time),
            TimedRow(R.id.widget_shop_orders_row_2, R.id.widget_shop_orders_row_2_title, R.id.widget_shop_orders_row_2_time),
            TimedRow(R.id.widget_shop_orders_row_3, R.id.widget_shop_orders_row_3_title, R.id.widget_shop_orders_row_3_time),
        )

        /**
         * Returns true when a status message has been shown, and callers then hide their content
         * block; on false the status card is hidden so it cannot remain from an earlier render.
         */
        private fun bindEmptyState(
            views: RemoteViews,
            localized: Context,
            snapshot: ShopOrdersSnapshot,
        ): Boolean {
            val emptyText = when {
                // A shop that is switched off takes priority and shows a hint, even when other
                // figures are present.
                snapshot.shopOn == false ->
                    localized.getString(R.string.widget_shop_orders_empty_shop_off) to
                        localized.getString(R.string.widget_shop_orders_hint_shop_off)
                // Only when all four fields are null is the user treated as not logged in; any
                // single known value lets the normal content render.
                snapshot.shopOn == null && snapshot.toShip == null && snapshot.todayAmount == null && snapshot.todayCount == null ->
                    localized.getString(R.string.widget_shop_orders_not_logged_in) to null
                else -> null
            }
            if (emptyText == null) {
                views.setViewVisibility(R.id.widget_status_card, View.GONE)
                return false
            }
            val (message, hint) = emptyText
            views.setViewVisibility(R.id.widget_status_card, View.VISIBLE)
            views.setTextViewText(R.id.widget_status_text, message)
            // The hint view is hidden when no hint applies, so the not-logged-in message shows
            // without an empty line below it.
            views.setViewVisibility(R.id.widget_status_hint, if (hint == null) View.GONE else View.VISIBLE)
            views.setTextViewText(R.id.widget_status_hint, hint.orEmpty())
            return true
        }

        /**
         * Shared by both layouts, which fill the same label and count view ids.
         */
        private fun bindOrderCount(
            views: RemoteViews,
            context: Context,
            localized: Context,
            snapshot: ShopOrdersSnapshot,
        ) {
            views.setTextViewText(
                R.id.widget_todays_income_label,
                localized.getString(R.string.widget_shop_orders_to_ship_short),
            )
            val count = snapshot.toShip
            views.setTextViewText(
                R.id.widget_slots_line,
                count?.toString() ?: "—",
            )
            // A positive count uses the income colour; zero or an unknown count, shown as a dash,
            // uses the normal text colour.
            WidgetData.setRemoteTextColor(
                views,
                context,
                R.id.widget_slots_line,
                when {
                    (count ?: 0) > 0 -> R.color.catteryws_income
                    else -> R.color.catteryws_text
                },
            )
        }
    }
}
