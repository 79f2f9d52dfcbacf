/*
 * Renders the breeding-plan home-screen widget in a compact and a full layout from the same data.
 * Both builders call loadSortedBreedings, which recomputes each plan's day count for the given
 * time, sorts the plans and moves the plan chosen for this widget slot to the front. The compact
 * layout shows that first plan plus a one-line row for the second; the full layout shows only the
 * first. bindBreedingIcons and bindCountdownText are shared, and every path ends with a root click
 * intent for the first plan, or a null plan id when empty.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import app.widget.BreedingPlan
import app.widget.CatteryWidgetBase
import app.widget.CountdownComparator
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import com.galmero.cattery.R
import kotlin.math.abs

/**
 * 繁育小组件：COMPACT 显示首位计划与第二位计划行，LARGE 只显示首位计划。
 */
class BreedingWidgetProvider : CatteryWidgetBase() {

    override val configKey: String = "breeding"

    /**
     * Each visibility the layout depends on is set explicitly, both shown and hidden, so the
     * result never relies on the layout's defaults.
     */
    override fun buildCompactViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_breeding_compact)
        val plans = loadSortedBreedings(context, now, slot)

        views.setTextViewText(R.id.breeding_header_title, localeContext.getString(R.string.home_widgets_group_breeding_title))
        val count = plans.size
        views.setTextViewText(
            R.id.breeding_header_count,
            WidgetHelper.getLocalizedString(localeContext, "w_breeding_count", count, count),
        )

        if (plans.isEmpty()) {
            views.setViewVisibility(R.id.breeding_compact_meta_row, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_compact_due_row, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_compact_entry_divider, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_table_module, android.view.View.GONE)
            // The count set just above is blanked in the empty state, so the header shows only the
            // title.
            views.setTextViewText(R.id.breeding_header_count, "")
            views.setViewVisibility(R.id.breeding_empty_text, android.view.View.VISIBLE)
            views.setTextViewText(R.id.breeding_empty_text, localeContext.getString(R.string.home_widgets_breeding_empty))
            // With no plans, the click passes a null plan id to buildBreedingUri, and the method
            // returns before any plan row is bound.
            views.setOnClickPendingIntent(R.id.widget_root, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(null)))
            return views
        }

        // Rows hidden by the empty branch are made visible again here; the divider and second row
        // are decided further down.
        views.setViewVisibility(R.id.breeding_empty_text, android.view.View.GONE)
        views.setViewVisibility(R.id.breeding_compact_meta_row, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.breeding_compact_due_row, android.view.View.VISIBLE)

        // first() cannot throw here because the empty case returned above. It is the pinned plan
        // if one is configured, otherwise the first by CountdownComparator.
        val entry = plans.first()
        // The compact layout draws a 56 dp ring and a 40 dp avatar; the full layout uses 64 and
        // 46.
        bindBreedingIcons(views, context, entry, previewDp = 56f, avatarDp = 40f)
        views.setTextViewText(R.id.breeding_compact_pair, entry.pairLabel)
        // Badge text, background and text colour all follow isOverdue alone, so a plan that is due
        // but not overdue gets the active style.
        views.setTextViewText(R.id.breeding_compact_status_badge, localeContext.getString(if (entry.isOverdue) R.string.status_breeding_overdue else R.string.status_breeding_active))
        views.setInt(R.id.breeding_compact_status_badge, "setBackgroundResource", if (entry.isOverdue) R.drawable.widget_breeding_badge_critical else R.drawable.widget_breeding_badge_active)
        val entryTone = if (entry.isOverdue) R.color.widget_breeding_priority else R.color.widget_breeding_active
        WidgetData.setRemoteTextColor(views, context, R.id.breeding_compact_status_badge, entryTone)

        // 当前天数，有预计日时追加「· 预计日」
        val startedText = localeContext.getString(R.string.breeding_mini_startedOn, entry.currentDay)
        val dueDate = entry.dueDateText
        views.setTextViewText(
            R.id.breeding_compact_meta_text,
            if (dueDate.isNullOrEmpty()) startedText else "$startedText · ${localeContext.getString(R.string.breeding_mini_dueDate, dueDate)}",
        )

        // 已到预计分娩日时隐藏倒数天数，改显示「分娩中」
        if (entry.isDue) {
            views.setViewVisibility(R.id.breeding_due_label, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_days_row, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_due_now, android.view.View.VISIBLE)
            views.setTextViewText(R.id.breeding_due_now, localeContext.getString(R.string.breeding_mini_isDue))
        } else {
            views.setViewVisibility(R.id.breeding_due_now, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_due_label, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.breeding_days_row, android.view.View.VISIBLE)
            bindCountdownText(views, context, localeContext, entry)
        }
        views.setOnClickPendingIntent(R.id.breeding_compact_due_row, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(entry.planId)))

        // 第二位计划行
        val second = plans.getOrNull(1)
        if (second == null) {
            views.setViewVisibility(R.id.breeding_compact_entry_divider, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_table_module, android.view.View.GONE)
        } else {
            views.setViewVisibility(R.id.breeding_compact_entry_divider, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.breeding_table_module, android.view.View.VISIBLE)
            val palette = WidgetData.getPalette(context)
            // The second row uses a fixed 22 dp avatar coloured with the palette's seal background
            // and ink.
            val avatar = WidgetHelper.makeAvatar(context, 22f, WidgetHelper.loadImage(context, 12, second.motherThumb), second.motherLabel, palette.sealBg, palette.ink)
            views.setImageViewBitmap(R.id.breeding_table_avatar, avatar)
            views.setTextViewText(R.id.breeding_table_pair, second.pairLabel)

            val progress = second.progress
            // The fill colour checks isOverdue before isDue, while the remaining text below checks
            // isDue first. A plan flagged both ways therefore gets a red bar together with the
            // is-due text.
            val fillColor = when {
                second.isOverdue -> palette.red
                second.isDue -> palette.amber
                else -> palette.goldGraphic
            }
            // 进度条：整条底色轨道 + 按进度填充，填充最短为条高
            val barWidth = WidgetHelper.dpToPixels(context, 120f)
            val barHeight = WidgetHelper.dpToPixels(context, 3f)
            val barBitmap = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.ARGB_8888)
            val barCanvas = Canvas(barBitmap)
            val height = barHeight.toFloat()
            // A radius of half the height turns both ends of the track and of the fill into
            // semicircles.
            val radius = height / 2f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.FILL
            paint.color = palette.hairline
            val width = barWidth.toFloat()
            barCanvas.drawRoundRect(RectF(0f, 0f, width, height), radius, radius, paint)
            paint.color = fillColor
            // progress is clamped to 0..1 and scaled by the width, but the fill never drops below
            // the bar height, so zero still shows a round dot. For a 360 px by 9 px bar, 0.5 fills
            // 180 px, 0 fills 9 px and 1.4 fills all 360.
            val fillWidth = maxOf(height, progress.coerceIn(0f, 1f) * width)
            barCanvas.drawRoundRect(RectF(0f, 0f, fillWidth, height), radius, radius, paint)
            views.setImageViewBitmap(R.id.breeding_table_track, barBitmap)

            // Overdue counts are negative and are passed as absolute values, so countdownDay -4
            // gives 4 in both argument positions. Otherwise the raw count is followed by the unit
            // string chosen for it.
            val remain = when {
                second.isDue -> localeContext.getString(R.string.breeding_mini_isDue)
                second.isOverdue -> WidgetHelper.getLocalizedString(localeContext, "w_breeding_overdue_days", abs(second.countdownDay), abs(second.countdownDay))
                else -> "${second.countdownDay} ${WidgetHelper.getLocalizedString(localeContext, "w_breeding_day_unit", second.countdownDay)}"
            }
            views.setTextViewText(R.id.breeding_table_rel, remain)
            val remainTone = when {
                second.isOverdue -> R.color.widget_breeding_priority
                second.isDue -> R.color.widget_breeding_due
                else -> R.color.widget_breeding_active
            }
            WidgetData.setRemoteTextColor(views, context, R.id.breeding_table_rel, remainTone)
            // A null dueDateText is written as an empty string.
            views.setTextViewText(R.id.breeding_table_due, second.dueDateText ?: "")

            views.setOnClickPendingIntent(R.id.breeding_table_module, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(second.planId)))
        }

        // The root intent is set last and targets the first plan. The due row and the second row
        // keep the intents set above.
        views.setOnClickPendingIntent(R.id.widget_root, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(entry.planId)))
        return views
    }

    /**
     * Only the first sorted plan is shown; any later plans are not rendered in this layout.
     */
    override fun buildFullViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_breeding_full)
        // firstOrNull gives null for an empty list, which takes the empty branch below.
        val focus = loadSortedBreedings(context, now, slot).firstOrNull()

        views.setTextViewText(R.id.breeding_header_title, localeContext.getString(R.string.home_widgets_group_breeding_title_full))

        if (focus == null) {
            views.setViewVisibility(R.id.breeding_header_divider, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_full_body, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_full_entry_divider, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_empty_text, android.view.View.VISIBLE)
            views.setTextViewText(R.id.breeding_empty_text, localeContext.getString(R.string.home_widgets_breeding_empty))
            views.setOnClickPendingIntent(R.id.widget_root, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(null)))
            return views
        }
        views.setViewVisibility(R.id.breeding_empty_text, android.view.View.GONE)
        views.setViewVisibility(R.id.breeding_header_divider, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.breeding_full_body, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.breeding_full_entry_divider, android.view.View.VISIBLE)

        bindBreedingIcons(views, context, focus, previewDp = 64f, avatarDp = 46f)

        // This is the same due/countdown switch as the compact layout, on the same view ids.
        if (focus.isDue) {
            views.setViewVisibility(R.id.breeding_due_label, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_days_row, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_due_now, android.view.View.VISIBLE)
            views.setTextViewText(R.id.breeding_due_now, localeContext.getString(R.string.breeding_mini_isDue))
        } else {
            views.setViewVisibility(R.id.breeding_due_now, android.view.View.GONE)
            views.setViewVisibility(R.id.breeding_due_label, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.breeding_days_row, android.view.View.VISIBLE)
            bindCountdownText(views, context, localeContext, focus)
        }
        // This line shows the mother label with the started-day text, where the compact layout
        // shows pairLabel.
        views.setTextViewText(R.id.breeding_full_pair, "${focus.motherLabel} · ${localeContext.getString(R.string.breeding_mini_startedOn, focus.currentDay)}")
        // The due line checks isDue first, then isOverdue, then falls back to the due date, each
        // with its own colour. With no due date the line is set to an empty string.
        if (focus.isDue) {
            views.setTextViewText(R.id.breeding_full_due_line, localeContext.getString(R.string.breeding_due_state_isDue))
            WidgetData.setRemoteTextColor(views, context, R.id.breeding_full_due_line, R.color.widget_breeding_due)
        } else if (focus.isOverdue) {
            views.setTextViewText(
                R.id.breeding_full_due_line,
                WidgetHelper.getLocalizedString(localeContext, "w_breeding_overdue_days", abs(focus.countdownDay), abs(focus.countdownDay)),
            )
            WidgetData.setRemoteTextColor(views, context, R.id.breeding_full_due_line, R.color.widget_breeding_priority)
        } else {
            val dueDate = focus.dueDateText
            val dueText = if (!dueDate.isNullOrEmpty()) localeContext.getString(R.string.breeding_mini_dueDate, dueDate) else ""
            views.setTextViewText(R.id.breeding_full_due_line, dueText)
            WidgetData.setRemoteTextColor(views, context, R.id.breeding_full_due_line, R.color.widget_breeding_meta)
        }

        views.setOnClickPendingIntent(R.id.widget_root, WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(focus.planId)))
        return views
    }

    companion object {
        /** 倒数天数：逾期显示「+N」，否则显示剩余天数，单位为「天」。 */
        @JvmStatic
        fun bindCountdownText(views: RemoteViews, context: Context, localeContext: Context, plan: BreedingPlan) {
            views.setTextViewText(R.id.breeding_due_label, localeContext.getString(if (plan.isOverdue) R.string.status_breeding_overdue else R.string.breeding_mini_byDueDate))
            views.setTextViewText(R.id.breeding_days, if (plan.isOverdue) "+${abs(plan.countdownDay)}" else "${plan.countdownDay}")
            WidgetData.setRemoteTextColor(views, context, R.id.breeding_days, if (plan.isOverdue) R.color.widget_breeding_priority else R.color.widget_breeding_active)
            views.setTextViewText(R.id.breeding_days_unit, WidgetHelper.getLocalizedString(localeContext, "w_breeding_day_unit", abs(plan.countdownDay)))
        }

        /** 按给定时刻重算各计划的天数并排序；配置页选中的计划置顶。 */
        @JvmStatic
        fun loadSortedBreedings(context: Context, nowMillis: Long, slot: WidgetSlot): List<BreedingPlan> {
            val plans = WidgetData.loadBreedingPlans(context)
                .map { it.withDayAt(nowMillis) }
                .sortedWith(CountdownComparator(0))

            // Each widget instance reads its own pinned plan id from cattery_widgets under
            // cfg_breeding_ plus its appWidgetId. A missing entry becomes an empty string and
            // keeps the sorted order.
            val cfgPlanId = context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                .getString("cfg_breeding_" + slot.appWidgetId, null) ?: ""
            if (cfgPlanId.isEmpty()) return plans
            val idx = plans.indexOfFirst { it.planId == cfgPlanId }
            // idx -1 (the pinned id matches no plan) and idx 0 (already first) both return the
            // list as sorted.
            if (idx <= 0) return plans
            // removeAt returns the moved plan for add at index 0, and the other plans keep their
            // order; for example, [A, B, C] with C pinned becomes [C, A, B].
            return plans.toMutableList().apply { add(0, removeAt(idx)) }
        }

        /** 进度环（逾期 / 到期 / 其余各一种颜色）与母猫头像。 */
        @JvmStatic
        fun bindBreedingIcons(views: RemoteViews, context: Context, plan: BreedingPlan, previewDp: Float, avatarDp: Float) {
            val active = ContextCompat.getColor(context, R.color.widget_breeding_active)
            val goldGraphic = ContextCompat.getColor(context, R.color.widget_accent_gold_graphic)
            val danger = ContextCompat.getColor(context, R.color.widget_breeding_priority)
            val due = ContextCompat.getColor(context, R.color.widget_breeding_due)
            val track = ContextCompat.getColor(context, R.color.widget_breeding_track)
            val sealBg = ContextCompat.getColor(context, R.color.widget_breeding_seal_bg)
            val progress = plan.progress
            val ringColor = when {
                plan.isOverdue -> danger
                plan.isDue -> due
                else -> goldGraphic
            }
            views.setImageViewBitmap(R.id.breeding_preview_ring, WidgetHelper.progressRing(context, previewDp, progress, track, ringColor, 3f))
            views.setImageViewBitmap(R.id.breeding_preview_avatar, WidgetHelper.makeAvatar(context, avatarDp, WidgetHelper.loadImage(context, 12, plan.motherThumb), plan.motherLabel, sealBg, active))
        }
    }
}
