/*
 * Builds the home-screen views for a weight-watching widget in a full and a compact layout. Both
 * builders load the weight-guard cats, order them with ScheduleComparator at the current time, and
 * keep at most three. The full layout shows one of four exclusive states, in priority order: a
 * focus card for the first cat with an alert, a count of cats still to be weighed, an all-weighed
 * summary, or an empty message. The compact layout fills up to three fixed rows described by
 * rowDescriptors. It hides the rows that have no cat and makes each visible row open its own cat.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import app.widget.CatteryWidgetBase
import app.widget.RowIds
import app.widget.ScheduleComparator
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import com.galmero.cattery.R

/**
 * Weight Guard widget: a single focus card for the most pressing weighing,
 * or a list of up to three cats whose weight is being watched.
 */
class WeightGuardWidgetProvider : CatteryWidgetBase() {

    /**
     * Builds the full layout. Every section is hidden first, and exactly one `when` branch makes
     * its own section visible and sets the tap target on weight_open_surface.
     */
    override fun buildFullViews(
        context: Context,
        localizedContext: Context,
        now: Long,
        slot: WidgetSlot
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_weight_guard)
        // take(3) keeps at most three cats after sorting, so every branch below sees at most three
        // cats.
        val cats = WidgetData.loadWeightGuard(context)
            .sortedWith(ScheduleComparator(now, 1))
            .take(3)
        // Local helper that resolves a string key against localizedContext with format arguments.
        fun plural(key: String, vararg args: Any?) = WidgetHelper.getLocalizedString(localizedContext, key, *args)

        // Each call creates new RemoteViews from the layout, so every section is hidden here
        // whatever the layout's defaults are. Only the chosen branch then shows its part.
        views.setViewVisibility(R.id.weight_single, View.GONE)
        views.setViewVisibility(R.id.weight_status_line, View.GONE)
        views.setViewVisibility(R.id.weight_all_done, View.GONE)
        views.setViewVisibility(R.id.weight_empty_text, View.GONE)

        // Only the first alerting cat in sort order gets the card; any other cats with alerts are
        // not shown in this layout.
        val alertCat = cats.firstOrNull { it.alert != null }
        // A cat is pending when it has no alert and isWeighedOn(now) is false.
        val pending = cats.filter { it.alert == null && !it.isWeighedOn(now) }

        when {
            alertCat != null -> {
                val palette = WidgetData.getPalette(context)
                val alert = alertCat.alert
                // The `== true` comparison handles the nullable alert. In this branch the alert is
                // never null, because alertCat was chosen for a non-null alert.
                val isUrgent = alert?.isUrgent == true
                // Color resource for the status texts
                val alertColorRes = if (isUrgent) R.color.widget_alarm_crimson else R.color.widget_alarm_amber_text

                views.setViewVisibility(R.id.weight_single, View.VISIBLE)
                views.setImageViewBitmap(
                    R.id.weight_single_avatar,
                    WidgetHelper.makeAvatar(
                        context,
                        24f,
                        WidgetHelper.loadImage(context, 12, alertCat.thumb),
                        alertCat.displayName,
                        palette.sealBg,
                        palette.goldText
                    )
                )
                views.setTextViewText(R.id.weight_single_name, alertCat.displayName)
                views.setTextViewText(R.id.weight_single_status, WidgetData.formatWeightAlert(localizedContext, alert))
                WidgetData.setRemoteTextColor(views, context, R.id.weight_single_status, alertColorRes)

                // Positive weights are rounded to whole grams, so 4235.6 becomes "4236". A null,
                // zero or negative weight shows "—".
                val weight = alertCat.latestWeightG?.takeIf { it > 0 }?.let { "${Math.round(it)}" } ?: "—"
                views.setTextViewText(R.id.weight_single_kg, weight)
                WidgetData.setRemoteTextColor(views, context, R.id.weight_single_kg, alertColorRes)
                // Uses the same "positive weight" test as the line above, so the unit is hidden
                // exactly when the dash is shown.
                views.setViewVisibility(R.id.weight_single_unit, if ((alertCat.latestWeightG ?: 0.0) > 0) View.VISIBLE else View.GONE)
                views.setTextViewText(R.id.weight_single_unit, "g")

                val bmp = WidgetHelper.sparkline(
                    context, 72f, alertCat.series,
                    if (isUrgent) palette.red else palette.amber
                )
                // When sparkline returns null, the card shows the litter name in the same spot.
                // The litter name is hidden as well if it is missing or empty.
                if (bmp != null) {
                    views.setViewVisibility(R.id.weight_single_spark, View.VISIBLE)
                    views.setImageViewBitmap(R.id.weight_single_spark, bmp)
                    views.setViewVisibility(R.id.weight_single_litter, View.GONE)
                } else {
                    views.setViewVisibility(R.id.weight_single_spark, View.GONE)
                    val litter = alertCat.litterName ?: ""
                    views.setViewVisibility(R.id.weight_single_litter, if (litter.isNotEmpty()) View.VISIBLE else View.GONE)
                    views.setTextViewText(R.id.weight_single_litter, litter)
                }

                views.setTextViewText(R.id.weight_single_weigh, localizedContext.getString(R.string.w_weight_weigh_now))
                WidgetData.setRemoteTextColor(views, context, R.id.weight_single_weigh, alertColorRes)
                // Tapping the card opens the weighing screen for the alerting cat.
                views.setOnClickPendingIntent(
                    R.id.weight_open_surface,
                    WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(alertCat.catId))
                )
            }
            // Reached only when no loaded cat has an alert and at least one cat is not weighed on
            // `now`.
            pending.isNotEmpty() -> {
                views.setViewVisibility(R.id.weight_status_line, View.VISIBLE)
                views.setTextViewText(R.id.weight_status_glyph, localizedContext.getString(R.string.w_weight_pending))
                views.setTextViewText(R.id.weight_status_count, pending.size.toString())
                // The unit string receives the pending count, so it can agree in number with the
                // count shown beside it.
                views.setTextViewText(R.id.weight_status_unit, plural("w_weight_unit", pending.size))
                views.setTextViewText(
                    R.id.weight_status_litter,
                    pending.first().litterName?.takeIf { it.isNotEmpty() } ?: pending.first().displayName
                )
                // Tapping opens the weighing screen for the first pending cat.
                views.setOnClickPendingIntent(
                    R.id.weight_open_surface,
                    WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(pending.first().catId))
                )
            }
            // Here no cat has an alert and none is pending, so every listed cat is weighed and
            // `done` equals cats.size. For example, with three cats `done` is 3.
            cats.isNotEmpty() -> {
                val done = cats.count { it.isWeighedOn(now) }
                views.setViewVisibility(R.id.weight_all_done, View.VISIBLE)
                // The count is passed twice to the plural helper.
                views.setTextViewText(
                    R.id.weight_all_done_text,
                    plural("w_weight_all_done", done, done)
                )
                views.setOnClickPendingIntent(
                    R.id.weight_open_surface,
                    WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(null))
                )
            }
            else -> {
                // Reached only when loadWeightGuard returned no cats.
                views.setViewVisibility(R.id.weight_empty_text, View.VISIBLE)
                views.setTextViewText(R.id.weight_empty_text, localizedContext.getString(R.string.w_weight_all_caught_up))
                views.setOnClickPendingIntent(
                    R.id.weight_open_surface,
                    WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(null))
                )
            }
        }
        return views
    }

    /**
     * Builds the compact layout: a header, a watching-count summary and up to three rows whose ids
     * come from rowDescriptors.
     */
    override fun buildCompactViews(
        context: Context,
        localizedContext: Context,
        now: Long,
        slot: WidgetSlot
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_weight_guard_compact)
        val cats = WidgetData.loadWeightGuard(context)
            .sortedWith(ScheduleComparator(now, 1))
            .take(3)
        fun plural(key: String, vararg args: Any?) = WidgetHelper.getLocalizedString(localizedContext, key, *args)
        // Resolves a color resource to an int. The avatar and sparkline calls take color ints,
        // while text colors go through setRemoteTextColor as resource ids.
        fun color(id: Int) = ContextCompat.getColor(context, id)

        views.setTextViewText(R.id.weight_compact_header, localizedContext.getString(R.string.w_weight_guard_label))
        // With no cats, the list is hidden, the summary is cleared and the empty text is shown.
        if (cats.isEmpty()) {
            views.setViewVisibility(R.id.weight_compact_list, View.GONE)
            views.setTextViewText(R.id.weight_compact_summary, "")
            views.setViewVisibility(R.id.weight_empty_text, View.VISIBLE)
            views.setTextViewText(R.id.weight_empty_text, localizedContext.getString(R.string.w_weight_all_caught_up))
            views.setOnClickPendingIntent(
                R.id.weight_open_surface,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(null))
            )
            // This early return is required: the final tap target uses cats.first(), which would
            // throw on an empty list.
            return views
        }

        views.setViewVisibility(R.id.weight_empty_text, View.GONE)
        views.setViewVisibility(R.id.weight_compact_list, View.VISIBLE)
        views.setTextViewText(R.id.weight_compact_summary, plural("w_weight_watching", cats.size, cats.size))
        val goldText = color(R.color.widget_gold_text)
        val textTertiary = color(R.color.widget_text_tertiary)
        val alarmRed = color(R.color.widget_alarm_crimson)
        val alarmAmberText = color(R.color.widget_alarm_amber_text)
        val sealBg = color(R.color.widget_seal_red_bg)

        // Rows are matched to cats by index. At most three cats load, and there are three rows, so
        // each cat gets a row and the rest are hidden.
        rowDescriptors.forEachIndexed { index, row ->
            val cat = cats.getOrNull(index)
            if (cat == null) {
                // Hide rows without a cat
                views.setViewVisibility(row.container, View.GONE)
                // The first row has no separator line id, so its line is null and skipped here.
                row.line?.let { views.setViewVisibility(it, View.GONE) }
                return@forEachIndexed
            }
            views.setViewVisibility(row.container, View.VISIBLE)
            row.line?.let { views.setViewVisibility(it, View.VISIBLE) }

            views.setImageViewBitmap(
                row.avatar,
                WidgetHelper.makeAvatar(
                    context,
                    28f,
                    WidgetHelper.loadImage(context, 12, cat.thumb),
                    cat.displayName,
                    sealBg,
                    goldText
                )
            )

            views.setTextViewText(row.name, cat.displayName)
            val alert = cat.alert
            // Subtitle priority is: the formatted alert, then "up to date" when weighed on `now`,
            // then a non-empty litter name, then the no-litter string.
            val lineText = alert?.let { WidgetData.formatWeightAlert(localizedContext, it) } ?: run {
                if (cat.isWeighedOn(now)) localizedContext.getString(R.string.w_weight_up_to_date)
                else cat.litterName?.takeIf { it.isNotEmpty() } ?: localizedContext.getString(R.string.w_meta_litter_none)
            }
            views.setTextViewText(row.subtitle, lineText)
            // An urgent alert is crimson and a non-urgent alert is amber. A weighed cat is muted.
            // An unweighed cat without an alert is also amber.
            val lineColorRes = when {
                alert != null && alert.isUrgent -> R.color.widget_alarm_crimson
                alert != null -> R.color.widget_alarm_amber_text
                cat.isWeighedOn(now) -> R.color.widget_text_muted
                else -> R.color.widget_alarm_amber_text
            }
            WidgetData.setRemoteTextColor(views, context, row.subtitle, lineColorRes)

            // Cats without an alert get a tertiary-colored sparkline.
            val sparkColor = when {
                alert == null -> textTertiary
                alert.isUrgent -> alarmRed
                else -> alarmAmberText
            }
            // A null bitmap hides the row's sparkline.
            val sparkBmp = WidgetHelper.sparkline(context, 64f, cat.series, sparkColor)
            if (sparkBmp != null) {
                views.setViewVisibility(row.spark, View.VISIBLE)
                views.setImageViewBitmap(row.spark, sparkBmp)
            } else {
                views.setViewVisibility(row.spark, View.GONE)
            }

            // Positive weights round with a gram suffix, so 3980.4 becomes "3980g". A missing or
            // non-positive weight shows the w_weight_empty string.
            val weightText = cat.latestWeightG?.takeIf { it > 0 }?.let { "${Math.round(it)}g" }
                ?: localizedContext.getString(R.string.w_weight_empty)
            views.setTextViewText(row.weight, weightText)
            val weightColorRes = when {
                alert != null -> if (alert.isUrgent) R.color.widget_alarm_crimson else R.color.widget_alarm_amber_text
                else -> R.color.widget_warm_ink
            }
            WidgetData.setRemoteTextColor(views, context, row.weight, weightColorRes)

            // Each row opens its own cat, while the surface set below opens the first cat in sort
            // order.
            views.setOnClickPendingIntent(
                row.container,
                WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(cat.catId))
            )
        }

        views.setOnClickPendingIntent(
            R.id.weight_open_surface,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildWeightUri(cats.first().catId))
        )
        return views
    }

    companion object {
        /**
         * The three entries match take(3) in both builders. Adding a row means changing both take
         * calls and the compact layout.
         */
        private val rowDescriptors = listOf(
            RowIds(
                R.id.weight_compact_row_1, null,
                R.id.weight_compact_row_1_avatar, R.id.weight_compact_row_1_name,
                R.id.weight_compact_row_1_subtitle, R.id.weight_compact_row_1_spark,
                R.id.weight_compact_row_1_weight
            ),
            RowIds(
                R.id.weight_compact_row_2, R.id.weight_compact_row_line_2,
                R.id.weight_compact_row_2_avatar, R.id.weight_compact_row_2_name,
                R.id.weight_compact_row_2_subtitle, R.id.weight_compact_row_2_spark,
                R.id.weight_compact_row_2_weight
            ),
            RowIds(
                R.id.weight_compact_row_3, R.id.weight_compact_row_line_3,
                R.id.weight_compact_row_3_avatar, R.id.weight_compact_row_3_name,
                R.id.weight_compact_row_3_subtitle, R.id.weight_compact_row_3_spark,
                R.id.weight_compact_row_3_weight
            )
        )
    }
}
