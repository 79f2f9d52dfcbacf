package com.galmero.cattery.widgets

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.widget.CatteryWidgetBase
import app.widget.TodoCard
import app.widget.TodoEvent
import app.widget.TodoRow
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import com.galmero.cattery.R

class TodoWidgetProvider : CatteryWidgetBase() {
    override val configKey: String = "todo"

    /**
     * Builds the large layout. Strings and the locale come from localeContext, while the package name,
     * palette, colors and intents come from context.
     */
    override fun buildViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_todo_large)
        // The per-widget filter is already applied here, so the count pill, the overdue card and
        // the grouped cards below all describe the same filtered list.
        val filteredTodos = loadTodos(context, now, slot)
        val count = filteredTodos.size

        val strCount = WidgetHelper.getLocalizedString(
            localeContext,
            "w_todo_count_pill",
            count,
            count
        )
        rv.setTextViewText(R.id.todo_date_text, WidgetData.formatDate(now, localeContext.getString(R.string.fmt_calendar_date), WidgetHelper.loadLocale(localeContext)))
        rv.setTextViewText(R.id.todo_count_pill, strCount)

        // Urgent Card
        val overdueCount = filteredTodos.count { it.isOverdue }
        if (overdueCount > 0) {
            rv.setViewVisibility(R.id.todo_urgent_card, View.VISIBLE)
            rv.setTextViewText(R.id.todo_urgent_card, "· " + localeContext.getString(R.string.w_todo_overdue_count, overdueCount))
            val urgentIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(1, null))
            rv.setOnClickPendingIntent(R.id.todo_urgent_card, urgentIntent)
        } else {
            rv.setViewVisibility(R.id.todo_urgent_card, View.GONE)
        }

        // Next Up breeding
        val nextPlan = WidgetData.loadBreedingPlans(context).map { it.withDayAt(now) }.minByOrNull { it.countdownDay }

        if (nextPlan != null) {
            val pal = WidgetData.getPalette(context)
            rv.setViewVisibility(R.id.todo_next_up_label, View.VISIBLE)
            rv.setViewVisibility(R.id.todo_next_card, View.VISIBLE)
            val pr = nextPlan.progress
            // Precedence is overdue, then due, then the default gold, so a plan flagged both
            // overdue and due is drawn red.
            val color = if (nextPlan.isOverdue) pal.red else if (nextPlan.isDue) pal.amber else pal.goldGraphic
            rv.setImageViewBitmap(R.id.todo_next_ring, WidgetHelper.progressRing(context, 22f, pr, pal.hairline, color, 2.5f))
            rv.setTextViewText(R.id.todo_next_title, localeContext.getString(R.string.w_breeding_title_suffix, nextPlan.motherLabel) + " · " + localeContext.getString(R.string.w_breeding_day_of_total, nextPlan.currentDay))
            
            val cd = nextPlan.countdownDay
            val cdAbs = Math.abs(cd)
            // Due shows a fixed label, overdue shows the absolute day count through the plural
            // string, and otherwise the text is built as prefix, number and unit. For example,
            // countdownDay 3 gives the in-prefix, then "3", then the unit string resolved for 3.
            val cdTxt = if (nextPlan.isDue) localeContext.getString(R.string.w_breeding_due) else if (nextPlan.isOverdue) WidgetHelper.getLocalizedString(localeContext, "w_breeding_overdue_days", cdAbs, cdAbs) else localeContext.getString(R.string.w_in_prefix) + " " + cd + " " + WidgetHelper.getLocalizedString(localeContext, "w_breeding_day_unit", cd)
            rv.setTextViewText(R.id.todo_next_cd, cdTxt)
            val cdColorRes = if (nextPlan.isOverdue) R.color.widget_status_red else if (nextPlan.isDue) R.color.widget_status_amber else R.color.widget_status_blue
            WidgetData.setRemoteTextColor(rv, context, R.id.todo_next_cd, cdColorRes)
            
            val nextIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildBreedingUri(nextPlan.planId))
            rv.setOnClickPendingIntent(R.id.todo_next_card, nextIntent)
        } else {
            rv.setViewVisibility(R.id.todo_next_up_label, View.GONE)
            rv.setViewVisibility(R.id.todo_next_card, View.GONE)
        }

        val slotIds = LARGE_TODO_EVENT_SLOTS

        if (filteredTodos.isEmpty()) {
            for (slot in slotIds) rv.setViewVisibility(slot.container, View.GONE)
            rv.setViewVisibility(R.id.todo_update_chip, View.GONE)
            // Show empty placeholder
            rv.setViewVisibility(R.id.todo_empty_text, View.VISIBLE)
            rv.setTextViewText(R.id.todo_empty_text, localeContext.getString(R.string.widget_empty_hint))
            val emptyIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("record/new", emptyList()))
            rv.setOnClickPendingIntent(R.id.widget_root, emptyIntent)
            return rv
        } else {
            rv.setViewVisibility(R.id.todo_empty_text, View.GONE)
        }

        // Each entry is a title, a colour resource and its events. Groups are added only when
        // non-empty, in the fixed order overdue, due today, upcoming, so cards follow that order
        // whatever order loadTodos sorted into, and each group keeps the sorted order within it.
        val groups = mutableListOf<Triple<String, Int, List<TodoEvent>>>()

        filteredTodos.filter { it.isOverdue }.takeIf { it.isNotEmpty() }?.let {
            groups.add(Triple(localeContext.getString(R.string.w_group_overdue), R.color.widget_status_red, it))
        }
        filteredTodos.filter { !it.isOverdue && it.daysUntil == 0 }.takeIf { it.isNotEmpty() }?.let {
            groups.add(Triple(localeContext.getString(R.string.w_group_due_today), R.color.widget_status_amber, it))
        }
        filteredTodos.filter { !it.isOverdue && it.daysUntil > 0 }.takeIf { it.isNotEmpty() }?.let {
            groups.add(Triple(localeContext.getString(R.string.w_group_upcoming), R.color.widget_status_green, it))
        }

        // Fit as many event cards as the widget height allows, keeping room for the "more" chip when needed
        val totalCards = filteredTodos.size
        val groupCount = groups.size
        // The 32 dp is reserved only when the next-up card is visible; the remaining overhead
        // terms add up to 57 dp.
        val sealHeight = if (nextPlan != null) 32 else 0
        val overhead = 8 + 25 + 16 + 8 + sealHeight

        val groupHeaderHeight = 18

        // Every group header costs 18 dp. Example: heightDp 300 with a next plan and three groups
        // gives 300 - 89 - 54 = 157 dp.
        val available = slot.heightDp - overhead - (groupCount * groupHeaderHeight)
        val cardRowH = 37
        val needsChip = totalCards > (available / cardRowH)
        val chipHeight = if (needsChip) 16 else 0

        val cardsBudget = available - chipHeight
        // Continuing the example, (157 - 16) / 37 = 3 cards. The value is clamped to at least one
        // card even when the budget is zero or negative, and to at most the six slots.
        val finalCards = (cardsBudget / cardRowH).coerceIn(1, slotIds.size)

        var skipped = 0
        var slotIdx = 0
        var cardsBudgetLeft = finalCards


        // Events past the card budget or the slot count are not drawn but are counted in skipped,
        // which feeds the more chip. Slots are filled in order across groups, so slotIdx is always
        // the next free card.
        for ((groupTitle, groupColorRes, groupItems) in groups) {
            for ((inGroupIdx, event) in groupItems.withIndex()) {
                if (cardsBudgetLeft <= 0 || slotIdx >= slotIds.size) {
                    skipped++
                    continue
                }

                val slotRes = slotIds[slotIdx]
                rv.setViewVisibility(slotRes.container, View.VISIBLE)

                val label = slotRes.label
                // The group title is drawn only above the first card of each group; later cards in
                // the group hide their label.
                if (inGroupIdx == 0) {
                    rv.setViewVisibility(label, View.VISIBLE)
                    rv.setTextViewText(label, groupTitle)
                    WidgetData.setRemoteTextColor(rv, context, label, groupColorRes)
                } else {
                    rv.setViewVisibility(label, View.GONE)
                }

                val days = event.daysUntil
                val isOv = event.isOverdue
                // The tile and icon tint is red for overdue, amber for due today and muted
                // otherwise. The status text below uses the same rule but with primary as its
                // fallback.
                val colorId = if (isOv) R.color.widget_status_red else if (days == 0) R.color.widget_status_amber else R.color.widget_status_muted
                
                val tile = slotRes.tile
                WidgetData.setRemoteColorFilter(rv, context, tile, colorId)
                // setImageAlpha takes 0 to 255, so 31 leaves the tinted tile at roughly 12%
                // opacity behind the icon.
                rv.setInt(tile, "setImageAlpha", 31)

                val icon = slotRes.icon
                rv.setImageViewResource(icon, WidgetData.eventTypeIconRes(event.eventType))
                WidgetData.setRemoteColorFilter(rv, context, icon, colorId)

                rv.setTextViewText(slotRes.title, event.title)
                val list = event.cats.map { it.name }.filter { it.isNotEmpty() }
                // Non-empty names of the attached cats are joined with ", " for the "en" locale
                // and "、" for any other. When no named cat is attached, the event's own catName is
                // used.
                val catNameStr = if (list.isNotEmpty()) list.joinToString(if (WidgetHelper.loadLocale(localeContext) == "en") ", " else "、") else event.catName
                
                val noteStr = event.note?.trim() ?: ""
                // The cat text and the trimmed note are joined with " · " when both exist. When
                // both are empty the subtitle view is hidden rather than left blank.
                val subtitleStr = when {
                    catNameStr.isNotEmpty() && noteStr.isNotEmpty() -> "$catNameStr · $noteStr"
                    catNameStr.isNotEmpty() -> catNameStr
                    else -> noteStr
                }
                rv.setViewVisibility(slotRes.subtitle, if (subtitleStr.isEmpty()) View.GONE else View.VISIBLE)
                rv.setTextViewText(slotRes.subtitle, subtitleStr)

                rv.setTextViewText(slotRes.status, WidgetData.formatTodoStatus(localeContext, event))
                val statusColorRes = if (isOv) R.color.widget_status_red else if (days == 0) R.color.widget_status_amber else R.color.widget_status_primary
                WidgetData.setRemoteTextColor(rv, context, slotRes.status, statusColorRes)

                rv.setTextViewText(slotRes.date, WidgetData.formatEventTime(localeContext, event))
                // Each card opens its own event through buildTodoUri(2, id), while taps outside
                // the cards fall through to the root link set below.
                val pending = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(2, event.id))
                rv.setOnClickPendingIntent(slotRes.row, pending)

                cardsBudgetLeft--
                slotIdx++
            }
        }

        // Cards after the last filled slot are hidden so they don't keep whatever visibility the
        // layout gives them.
        for (i in slotIdx until slotIds.size) {
            rv.setViewVisibility(slotIds[i].container, View.GONE)
        }

        // skipped counts every event not drawn, whether it ran out of height budget or of slots,
        // so the chip text matches the true number left out.
        if (skipped > 0) {
            rv.setViewVisibility(R.id.todo_update_chip, View.VISIBLE)
            rv.setTextViewText(R.id.todo_update_chip, WidgetHelper.getLocalizedString(localeContext, "w_todo_more", skipped, skipped))
        } else {
            rv.setViewVisibility(R.id.todo_update_chip, View.GONE)
        }

        val pendingAll = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(3, null))
        rv.setOnClickPendingIntent(R.id.widget_root, pendingAll)

        return rv
    }

    override fun buildCompactViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_todo_medium)
        val todos = loadTodos(context, now, slot)

        rv.setTextViewText(R.id.todo_med_header_title, localeContext.getString(R.string.w_todo_title))

        val anyRendered = todos.isNotEmpty()
        if (!anyRendered) {
            rv.setViewVisibility(R.id.todo_med_chip_row, View.GONE)
            rv.setViewVisibility(R.id.todo_overdue_badge, View.GONE)
            rv.setTextViewText(R.id.todo_med_count, "")
            // Show empty placeholder
            rv.setViewVisibility(R.id.todo_empty_text, View.VISIBLE)
            rv.setTextViewText(R.id.todo_empty_text, localeContext.getString(R.string.widget_empty_hint))
            val emptyIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("record/new", emptyList()))
            rv.setOnClickPendingIntent(R.id.widget_root, emptyIntent)
            return rv
        } else {
            rv.setViewVisibility(R.id.todo_empty_text, View.GONE)
        }

        rv.setViewVisibility(R.id.todo_med_chip_row, View.VISIBLE)
        val overdueCount = todos.count { it.isOverdue }
        if (overdueCount > 0) {
            rv.setViewVisibility(R.id.todo_overdue_badge, View.VISIBLE)
            rv.setTextViewText(R.id.todo_overdue_badge, localeContext.getString(R.string.w_todo_overdue_count, overdueCount))
            val urgentIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(1, null))
            rv.setOnClickPendingIntent(R.id.todo_overdue_badge, urgentIntent)
        } else {
            rv.setViewVisibility(R.id.todo_overdue_badge, View.GONE)
        }

        rv.setTextViewText(R.id.todo_med_count, WidgetHelper.getLocalizedString(localeContext, "w_todo_count_pill", todos.size, todos.size))

        val rowSlots = listOf(
            TodoRow(R.id.todo_med_row1, R.id.todo_med_icon1_bg, R.id.todo_med_icon1_glyph, R.id.todo_med_title1, R.id.todo_med_status1, R.id.todo_med_date1),
            TodoRow(R.id.todo_med_row2, R.id.todo_med_icon2_bg, R.id.todo_med_icon2_glyph, R.id.todo_med_title2, R.id.todo_med_status2, R.id.todo_med_date2),
            TodoRow(R.id.todo_med_row3, R.id.todo_med_icon3_bg, R.id.todo_med_icon3_glyph, R.id.todo_med_title3, R.id.todo_med_status3, R.id.todo_med_date3)
        )

        rowSlots.forEachIndexed { idx, row ->
            val ev = todos.getOrNull(idx)
            if (ev == null) {
                rv.setViewVisibility(row.container, View.GONE)
            } else {
                rv.setViewVisibility(row.container, View.VISIBLE)
                val days = ev.daysUntil
                val isOv = ev.isOverdue
                val colorId = if (isOv) R.color.widget_status_red else if (days == 0) R.color.widget_status_amber else R.color.widget_status_muted

                WidgetData.setRemoteColorFilter(rv, context, row.tile, colorId)
                rv.setInt(row.tile, "setImageAlpha", 31)

                rv.setImageViewResource(row.icon, WidgetData.eventTypeIconRes(ev.eventType))
                WidgetData.setRemoteColorFilter(rv, context, row.icon, colorId)

                val catStr = ev.resolvedCatName
                // The resolved cat name is appended to the title with " · " only when it is
                // non-empty; this layout has no subtitle or note line.
                val fullTitle = if (catStr.isEmpty()) ev.title else "${ev.title} · $catStr"
                rv.setTextViewText(row.title, fullTitle)
                rv.setTextViewText(row.status, WidgetData.formatTodoStatus(localeContext, ev))
                val statusColorRes = if (isOv) R.color.widget_status_red else if (days == 0) R.color.widget_status_amber else R.color.widget_status_primary
                WidgetData.setRemoteTextColor(rv, context, row.status, statusColorRes)
                rv.setTextViewText(row.date, WidgetData.formatEventTime(localeContext, ev))

                val pendingIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(2, ev.id))
                rv.setOnClickPendingIntent(row.container, pendingIntent)
            }
        }

        val pendingAll = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(3, null))
        rv.setOnClickPendingIntent(R.id.widget_root, pendingAll)

        return rv
    }

    override fun buildFullViews(context: Context, localeContext: Context, now: Long, slot: WidgetSlot): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_todo_small)
        val events = loadTodos(context, now, slot)
        val ev = events.firstOrNull()

        if (ev == null) {
            rv.setViewVisibility(R.id.todo_small_top, View.GONE)
            rv.setViewVisibility(R.id.todo_small_days_container, View.GONE)
            rv.setViewVisibility(R.id.todo_small_eyebrow, View.GONE)
            rv.setViewVisibility(R.id.todo_small_cat_row, View.GONE)
            // Show empty placeholder
            rv.setViewVisibility(R.id.todo_empty_text, View.VISIBLE)
            rv.setTextViewText(R.id.todo_empty_text, localeContext.getString(R.string.widget_empty_hint))
            val emptyIntent = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildUri("record/new", emptyList()))
            rv.setOnClickPendingIntent(R.id.widget_root, emptyIntent)
            return rv
        } else {
            rv.setViewVisibility(R.id.todo_empty_text, View.GONE)
        }

        rv.setViewVisibility(R.id.todo_small_top, View.VISIBLE)
        rv.setViewVisibility(R.id.todo_small_cat_row, View.VISIBLE)
        rv.setImageViewResource(R.id.todo_small_icon, WidgetData.eventTypeIconRes(ev.eventType))
        WidgetData.setRemoteColorFilter(rv, context, R.id.todo_small_icon, R.color.widget_status_muted)
        rv.setTextViewText(R.id.todo_small_title, ev.title)

        val overdueCount = events.count { it.isOverdue }
        if (overdueCount > 0) {
            rv.setViewVisibility(R.id.todo_overdue_badge, View.VISIBLE)
            // The small badge shows the bare number, unlike the localized overdue text in the
            // other layouts.
            rv.setTextViewText(R.id.todo_overdue_badge, overdueCount.toString())
        } else {
            rv.setViewVisibility(R.id.todo_overdue_badge, View.GONE)
        }

        val days = ev.daysUntil
        // daysUntil 0 is checked before isOverdue, so such an event shows the today eyebrow
        // instead of the day counter, whatever its overdue flag.
        if (days == 0) {
            rv.setViewVisibility(R.id.todo_small_days_container, View.GONE)
            rv.setViewVisibility(R.id.todo_small_eyebrow, View.VISIBLE)
            rv.setTextViewText(R.id.todo_small_eyebrow, localeContext.getString(R.string.calendar_today))
        } else {
            val isOv = ev.isOverdue
            if (isOv) {
                // The overdue count is shown as a positive number, using the absolute value of
                // daysUntil.
                val daysOv = Math.abs(days)
                bindDueRow(rv, context, localeContext.getString(R.string.w_days_overdue), daysOv, WidgetHelper.getLocalizedString(localeContext, "w_todo_overdue_suffix", daysOv), R.color.widget_status_red)
            } else {
                bindDueRow(rv, context, localeContext.getString(R.string.w_todo_days_future), days, WidgetHelper.getLocalizedString(localeContext, "w_todo_future_suffix", days), R.color.widget_status_blue)
            }
        }

        val catName = ev.resolvedCatName
        if (catName.isNotEmpty()) {
            rv.setViewVisibility(R.id.todo_small_cat_seal, View.VISIBLE)
            // The first attached cat's thumbnail is preferred, and the event's catThumb is used
            // when there is no cat or that thumbnail is null.
            val catThumbUrl = ev.cats.firstOrNull()?.thumb ?: ev.catThumb
            val sealBitmap = WidgetHelper.loadImage(context, 12, catThumbUrl)
            val pal = WidgetData.getPalette(context)
            val sizeDp = 20f
            // The avatar is drawn even when sealBitmap is absent, from the cat name and the
            // palette's seal colours.
            val bmp = WidgetHelper.makeAvatar(context, sizeDp, sealBitmap, catName, pal.sealBg, pal.goldText)
            rv.setImageViewBitmap(R.id.todo_small_cat_seal, bmp)
            rv.setTextViewText(R.id.todo_small_cat_name, catName)
        } else {
            rv.setViewVisibility(R.id.todo_small_cat_seal, View.GONE)
            rv.setTextViewText(R.id.todo_small_cat_name, "")
        }

        // The label starts as the raw time string and is replaced only when a resolved timestamp
        // exists. An explicit eventTimestampMs gives just the short month-day, while a timestamp
        // resolved some other way gives the date with ev.time appended when that is non-empty.
        var dateLabel = ev.time
        val ts = ev.resolvedTimestampMs
        if (ts != null) {
            val locale = WidgetHelper.loadLocale(localeContext)
            if (ev.eventTimestampMs != null) {
                dateLabel = WidgetData.formatDate(ts, localeContext.getString(R.string.fmt_short_month_day), locale)
            } else {
                val dateOnly = WidgetData.formatDate(ts, localeContext.getString(R.string.fmt_cry_date), locale)
                dateLabel = if (ev.time.isEmpty()) dateOnly else "$dateOnly ${ev.time}"
            }
        }
        rv.setTextViewText(R.id.todo_small_date, dateLabel)
        val pending = WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(3, null))
        rv.setOnClickPendingIntent(R.id.widget_root, pending)

        return rv
    }

    /**
     * Every event is re-stamped with daysUntil relative to now before sorting, so ordering and
     * filtering reflect the render time. The filter is read per appWidgetId from the
     * "cattery_widgets" preferences under "cfg_todo_" plus the id.
     */
    fun loadTodos(context: Context, now: Long, slot: WidgetSlot): List<TodoEvent> {
        val rawTodos = WidgetData.loadTodoEvents(context)
        val todos = rawTodos.map { it.withDaysUntil(now) }.sortedWith(TodoEvent.ORDER)
        val prefs = context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
        val configuredFilter = prefs.getString("cfg_todo_" + slot.appWidgetId, null)
        // "urgent" keeps events due today or earlier (daysUntil <= 0). A missing key or any other
        // value keeps the whole list.
        return when (configuredFilter) {
            "urgent" -> todos.filter { it.daysUntil <= 0 }
            else -> todos
        }
    }

    companion object {
        @JvmField
        val LARGE_TODO_EVENT_SLOTS: List<TodoCard> = listOf(
            TodoCard(R.id.todo_event1_container, R.id.todo_event1_label, R.id.todo_event1_row, R.id.todo_event1_tile, R.id.todo_event1_icon, R.id.todo_event1_title, R.id.todo_event1_subtitle, R.id.todo_event1_status, R.id.todo_event1_date),
            TodoCard(R.id.todo_event2_container, R.id.todo_event2_label, R.id.todo_event2_row, R.id.todo_event2_tile, R.id.todo_event2_icon, R.id.todo_event2_title, R.id.todo_event2_subtitle, R.id.todo_event2_status, R.id.todo_event2_date),
            TodoCard(R.id.todo_event3_container, R.id.todo_event3_label, R.id.todo_event3_row, R.id.todo_event3_tile, R.id.todo_event3_icon, R.id.todo_event3_title, R.id.todo_event3_subtitle, R.id.todo_event3_status, R.id.todo_event3_date),
            TodoCard(R.id.todo_event4_container, R.id.todo_event4_label, R.id.todo_event4_row, R.id.todo_event4_tile, R.id.todo_event4_icon, R.id.todo_event4_title, R.id.todo_event4_subtitle, R.id.todo_event4_status, R.id.todo_event4_date),
            TodoCard(R.id.todo_event5_container, R.id.todo_event5_label, R.id.todo_event5_row, R.id.todo_event5_tile, R.id.todo_event5_icon, R.id.todo_event5_title, R.id.todo_event5_subtitle, R.id.todo_event5_status, R.id.todo_event5_date),
            TodoCard(R.id.todo_event6_container, R.id.todo_event6_label, R.id.todo_event6_row, R.id.todo_event6_tile, R.id.todo_event6_icon, R.id.todo_event6_title, R.id.todo_event6_subtitle, R.id.todo_event6_status, R.id.todo_event6_date)
        )

        /**
         * Switches the small layout from the today eyebrow to the day counter: the eyebrow is
         * hidden, the counter container is shown, the headline label is hidden when its text is
         * empty and only the number is tinted with colorId.
         */
        fun bindDueRow(rv: RemoteViews, context: Context, headline: String, number: Int, cta: String, colorId: Int) {
            rv.setViewVisibility(R.id.todo_small_eyebrow, View.GONE)
            rv.setViewVisibility(R.id.todo_small_days_container, View.VISIBLE)
            rv.setViewVisibility(R.id.todo_small_days_label, if (headline.isEmpty()) View.GONE else View.VISIBLE)
            rv.setTextViewText(R.id.todo_small_days_label, headline)
            rv.setTextViewText(R.id.todo_small_days_number, number.toString())
            WidgetData.setRemoteTextColor(rv, context, R.id.todo_small_days_number, colorId)
            rv.setTextViewText(R.id.todo_small_days_cta, cta)
        }
    }
}
