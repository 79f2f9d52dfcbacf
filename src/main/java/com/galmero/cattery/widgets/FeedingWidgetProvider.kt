/*
 * Renders the feeding widget for one chosen cat in a compact and a full layout. Both builders get
 * the cat from pickFeedingCat, which sorts by NextFeedComparator and then applies this widget
 * instance's saved choice. Both share updateNextFeedTime for the next-feed line and quiet-hours
 * marker, and updateSlots for a row of up to eight daily dots. Each builder first hides all state
 * views, then shows one state: just fed, no next feed, due or overdue, or time remaining. Only the
 * compact layout has a check-in button, and its broadcast goes to FeedingRecordReceiver.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.widget.CatteryWidgetBase
import app.widget.FeedingCat
import app.widget.NextFeedComparator
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import com.galmero.cattery.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FeedingWidgetProvider : CatteryWidgetBase() {

    override val configKey: String = "feeding"

    companion object {
        /**
         * One dot view per planned feeding; updateSlots clamps the day's target to these eight.
         */
        val SLOT_DOT_IDS = intArrayOf(
            R.id.feed_slot_0, R.id.feed_slot_1, R.id.feed_slot_2, R.id.feed_slot_3,
            R.id.feed_slot_4, R.id.feed_slot_5, R.id.feed_slot_6, R.id.feed_slot_7,
        )

        /**
         * Returns null when there are no cats. The value saved under cfg_feeding_<appWidgetId>
         * picks the cat. Empty means the first in sorted order, "rotate" cycles through the list,
         * and any other value is taken as a cat id, falling back to the first cat when no id
         * matches.
         */
        fun pickFeedingCat(context: Context, now: Long, slot: WidgetSlot): FeedingCat? {
            val cats = WidgetData.loadFeedingCats(context)
            if (cats.isNullOrEmpty()) return null
            val sorted = cats.sortedWith(NextFeedComparator(now, 0))
            val sp = context.applicationContext.getSharedPreferences(
                "cattery_widgets",
                Context.MODE_PRIVATE,
            )
            val cfg = sp.getString("cfg_feeding_" + slot.appWidgetId, null)
            return when {
                cfg.isNullOrEmpty() -> sorted.first()
                // Rotate mode switches to the next cat every 30 minutes
                cfg == "rotate" -> {
                    // The index is the number of 30-minute blocks since the epoch, modulo the list
                    // size. For example, now = 5,400,000 ms is block 3, so with two cats it picks
                    // sorted[1]. floorMod keeps the index non-negative.
                    val bucket = Math.floorMod(now / (30L * 60L * 1000L), cats.size.toLong())
                    sorted[bucket.toInt()]
                }
                else -> sorted.firstOrNull { it.catId == cfg } ?: sorted.first()
            }
        }

        /**
         * Shows min(todayTarget, 8) dots and hides the rest, and hides the whole row when the
         * target is 0 or less. Dots with an index below `today` use the on-surface colour and the
         * rest use the muted colour. For example, target 3 and today 1 gives one filled dot, two
         * muted dots and five hidden ones. A count at or above the target fills every shown dot.
         */
        fun updateSlots(views: RemoteViews, context: Context, cat: FeedingCat, today: Int) {
            val target = cat.todayTarget.coerceIn(0, 8)
            views.setViewVisibility(R.id.feed_slots, if (target > 0) View.VISIBLE else View.GONE)
            for (i in SLOT_DOT_IDS.indices) {
                val id = SLOT_DOT_IDS[i]
                if (i >= target) {
                    views.setViewVisibility(id, View.GONE)
                } else {
                    views.setViewVisibility(id, View.VISIBLE)
                    WidgetData.setRemoteColorFilter(views, context, id, if (i < today) R.color.widget_on_surface else R.color.widget_muted)
                }
            }
        }

        /**
         * Both builders pass their locale context here, so the format string is localized. With no
         * next feed time it blanks the line and hides the quiet marker. Otherwise it prints the
         * next time as HH:mm in the device's default time zone.
         */
        fun updateNextFeedTime(views: RemoteViews, context: Context, cat: FeedingCat) {
            val nextMs = cat.getNextFeedMs()
            if (nextMs == null) {
                views.setTextViewText(R.id.feed_log, "")
                views.setViewVisibility(R.id.feed_toggle, View.GONE)
                return
            }
            // Locale.US keeps the digits ASCII whatever the display language is.
            val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
            val timeStr = fmt.format(java.util.Date(nextMs))
            views.setTextViewText(R.id.feed_log, context.getString(R.string.feed_next_plan_fmt, timeStr))

            // Shown only when the next due time falls between 23:00 and 06:00
            val dueMs = cat.getNextDueMs()
            // The marker also needs the cat's nightQuiet flag, and it uses getNextDueMs rather
            // than the feed time above. Hours 23 through 5 count, so 23:30 and 05:59 show the
            // marker and 06:00 does not.
            val isQuietHours = if (dueMs != null && cat.nightQuiet) {
                val c = java.util.Calendar.getInstance().also { it.timeInMillis = dueMs }
                val h = c.get(java.util.Calendar.HOUR_OF_DAY)
                h >= 23 || h < 6
            } else false
            views.setViewVisibility(R.id.feed_toggle, if (isQuietHours) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Compact layout: a hero row with avatar, age and weight, one state line, the dots, and a
     * check-in button.
     */
    override fun buildCompactViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_feed_compact)
        val cat = pickFeedingCat(context, now, slot)

        views.setTextViewText(R.id.feed_title, localeContext.getString(R.string.widget_feed_title))
        if (cat == null) {
            views.setViewVisibility(R.id.feed_hero_row, View.GONE)
            views.setTextViewText(R.id.feed_stage, "")
            views.setViewVisibility(R.id.feed_empty, View.VISIBLE)
            views.setTextViewText(R.id.feed_empty, localeContext.getString(R.string.widget_feed_empty_plans))
            // With no cat the tap uses buildFeedingUri(7) with no ids; a picked cat's tap uses 4
            // with its ids.
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context,
                    WidgetHelper.buildFeedingUri(7, null, null)))
            return views
        }

        views.setViewVisibility(R.id.feed_empty, View.GONE)
        views.setViewVisibility(R.id.feed_hero_row, View.VISIBLE)
        val today = cat.getTodayCountAt(now)
        views.setTextViewText(R.id.feed_stage,
            localeContext.getString(R.string.feed_stage_fmt, "$today / ${cat.todayTarget}"))

        val palette = WidgetData.getPalette(context)
        val photo = WidgetHelper.loadImage(context, 12, cat.thumb)
        val name = cat.name
        views.setImageViewBitmap(R.id.feed_avatar,
            WidgetHelper.makeAvatar(context, 36f, photo, name, palette.sealBg, palette.goldText))
        views.setTextViewText(R.id.feed_name, name)

        // A positive birthday overrides the stored day age with daysBetween plus one; a null or
        // zero birthday keeps dayAgeDays.
        var age = cat.dayAgeDays
        if (cat.birthdayMs != null && cat.birthdayMs > 0) {
            age = WidgetData.daysBetween(cat.birthdayMs, now) + 1
        }
        val ageStr = localeContext.getString(R.string.widget_feed_age_fmt, age)
        val weight = cat.lastWeightG
        // Weight is shown only when positive and is rounded to whole grams. For example, 412.6
        // becomes "413g" and the meta reads age · 413g.
        val weightText: String? = when {
            weight != null && weight > 0.0 -> "${Math.round(weight)}g"
            else -> null
        }
        val meta = if (weightText != null) "$ageStr · $weightText" else ageStr
        views.setTextViewText(R.id.feed_hero_meta, meta)

        val nextFeedMs = cat.getNextFeedMs()
        // floorDiv rounds toward negative infinity, so a feed due 30 s ago gives -1 rather than 0,
        // and one due in 90 s gives 1. The result is null when getNextFeedMs returns null.
        val minsLeft: Int? = nextFeedMs?.let {
            java.lang.Math.floorDiv(it - now, 60_000L).toInt()
        }
        val justFed = cat.isJustFed(now)

        // Every state view is hidden first, so each branch below only has to turn on its own
        // views.
        views.setViewVisibility(R.id.feed_done, View.GONE)
        views.setViewVisibility(R.id.feed_next, View.GONE)
        views.setViewVisibility(R.id.feed_prompt, View.GONE)
        views.setViewVisibility(R.id.feed_remaining, View.GONE)
        views.setViewVisibility(R.id.feed_elapsed, View.GONE)
        views.setViewVisibility(R.id.feed_elapsed_label, View.GONE)
        if (justFed) {
            views.setViewVisibility(R.id.feed_done, View.VISIBLE)
            // The !! throws if fedAtMs is null, so this branch needs isJustFed to be true only
            // when fedAtMs is set.
            val t = SimpleDateFormat("HH:mm", Locale.US).format(Date(cat.fedAtMs!!))
            views.setTextViewText(R.id.feed_done_text,
                localeContext.getString(R.string.feed_already_fed_fmt, t))
            views.setViewVisibility(R.id.feed_next, View.VISIBLE)
            updateNextFeedTime(views, localeContext, cat)
        } else if (minsLeft == null) {
            views.setViewVisibility(R.id.feed_prompt, View.VISIBLE)
            views.setTextViewText(R.id.feed_prompt, localeContext.getString(R.string.feed_checkin))
        } else {
            views.setViewVisibility(R.id.feed_next, View.VISIBLE)
            updateNextFeedTime(views, localeContext, cat)
            // Due or overdue: truncating division turns minutes into whole days. Up to 1439
            // minutes late gives 0, and 3000 minutes late gives -2, which is what formatAbsDays
            // receives.
            if (minsLeft <= 0) {
                views.setViewVisibility(R.id.feed_remaining, View.VISIBLE)
                views.setTextViewText(R.id.feed_remaining,
                    WidgetData.formatAbsDays(localeContext, minsLeft / 1440))
            } else {
                val (num, unit) = WidgetData.formatDurationHours(localeContext, minsLeft)
                views.setViewVisibility(R.id.feed_elapsed, View.VISIBLE)
                views.setViewVisibility(R.id.feed_elapsed_label, View.VISIBLE)
                views.setTextViewText(R.id.feed_elapsed, num)
                views.setTextViewText(R.id.feed_elapsed_label, unit)
            }
        }

        updateSlots(views, context, cat, today)

        val planId = cat.planId
        val catId = cat.catId

        if (justFed) {
            views.setTextViewText(R.id.feed_button, localeContext.getString(R.string.feed_fed_done))
            views.setInt(R.id.feed_button, "setBackgroundResource", R.drawable.widget_toggle_bg_active)
            WidgetData.setRemoteTextColor(views, context, R.id.feed_button, R.color.widget_stroke)
            // A null pending intent removes the tap handler, so a fed cat's button does nothing.
            views.setOnClickPendingIntent(R.id.feed_button, null)
        } else {
            views.setTextViewText(R.id.feed_button, localeContext.getString(R.string.feed_checkin))
            views.setInt(R.id.feed_button, "setBackgroundResource", R.drawable.widget_toggle_bg)
            WidgetData.setRemoteTextColor(views, context, R.id.feed_button, R.color.widget_on_bg)
            // These extras must match what FeedingRecordReceiver reads: cat_id as a non-empty
            // string, with plan_id and amount_ml optional.
            val record = Intent(context, FeedingRecordReceiver::class.java).apply {
                action = "com.example.cattery.WIDGET_FEED_RECORD"
                putExtra("cat_id", catId)
                putExtra("plan_id", planId)
                putExtra("amount_ml", cat.defaultAmountMl)
            }
            // The request code hashed from "feed:<catId>" gives each cat its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one for that cat, and
            // FLAG_IMMUTABLE stops the intent from being changed when it is sent.
            val pending = android.app.PendingIntent.getBroadcast(context,
                ("feed:$catId").hashCode(), record,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    or android.app.PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.feed_button, pending)
        }

        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context,
                WidgetHelper.buildFeedingUri(4, catId, planId)))
        return views
    }

    /**
     * Full layout: counter, trend row and dots with no check-in button. Its stage text is the bare
     * today/target count without a localized format.
     */
    override fun buildFullViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_feed_full)
        val cat = pickFeedingCat(context, now, slot)

        views.setTextViewText(R.id.feed_title, localeContext.getString(R.string.widget_feed_title))
        if (cat == null) {
            views.setViewVisibility(R.id.feed_trend_row, View.GONE)
            views.setViewVisibility(R.id.feed_counter, View.GONE)
            views.setViewVisibility(R.id.feed_slots_row, View.GONE)
            views.setViewVisibility(R.id.feed_empty, View.VISIBLE)
            views.setTextViewText(R.id.feed_empty, localeContext.getString(R.string.widget_feed_empty_plans))
            views.setOnClickPendingIntent(R.id.widget_root,
                WidgetHelper.buildOpenPendingIntent(context,
                    WidgetHelper.buildFeedingUri(7, null, null)))
            return views
        }

        views.setViewVisibility(R.id.feed_empty, View.GONE)
        views.setViewVisibility(R.id.feed_trend_row, View.VISIBLE)
        views.setViewVisibility(R.id.feed_counter, View.VISIBLE)
        views.setViewVisibility(R.id.feed_slots_row, View.VISIBLE)
        val today = cat.getTodayCountAt(now)
        views.setTextViewText(R.id.feed_stage, "$today/${cat.todayTarget}")

        val nextFeedMs = cat.getNextFeedMs()
        val minsLeft: Int? = nextFeedMs?.let {
            java.lang.Math.floorDiv(it - now, 60_000L).toInt()
        }

        views.setViewVisibility(R.id.feed_done_full, View.GONE)
        views.setViewVisibility(R.id.feed_remaining, View.GONE)
        views.setViewVisibility(R.id.feed_elapsed_row, View.GONE)
        views.setViewVisibility(R.id.feed_fallback_name, View.GONE)

        // Same state order as the compact layout, except that a missing next feed shows the cat's
        // name instead of a check-in prompt.
        if (cat.isJustFed(now)) {
            views.setViewVisibility(R.id.feed_done_full, View.VISIBLE)
            val t = SimpleDateFormat("HH:mm", Locale.US).format(Date(cat.fedAtMs!!))
            views.setTextViewText(R.id.feed_done_text, localeContext.getString(R.string.feed_already_fed_fmt, t))
        } else if (minsLeft == null) {
            views.setViewVisibility(R.id.feed_fallback_name, View.VISIBLE)
            views.setTextViewText(R.id.feed_fallback_name, cat.name)
        } else if (minsLeft <= 0) {
            views.setViewVisibility(R.id.feed_remaining, View.VISIBLE)
            views.setTextViewText(R.id.feed_remaining,
                WidgetData.formatAbsDays(localeContext, minsLeft / 1440))
        } else {
            views.setViewVisibility(R.id.feed_elapsed_row, View.VISIBLE)
            val (num, unit) = WidgetData.formatDurationHours(localeContext, minsLeft)
            views.setTextViewText(R.id.feed_elapsed, num)
            views.setTextViewText(R.id.feed_elapsed_label, unit)
        }

        // Unlike in the compact layout, this is called in every state; it handles a missing next
        // feed itself.
        updateNextFeedTime(views, localeContext, cat)

        updateSlots(views, context, cat, today)

        views.setOnClickPendingIntent(R.id.widget_root,
            WidgetHelper.buildOpenPendingIntent(context,
                WidgetHelper.buildFeedingUri(4, cat.catId, cat.planId)))
        return views
    }
}
