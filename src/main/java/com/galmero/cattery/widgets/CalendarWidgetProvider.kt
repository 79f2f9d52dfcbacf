package com.galmero.cattery.widgets

import app.widget.BreedingPlan
import app.widget.CatteryWidgetBase
import app.widget.ScheduleComparator
import app.widget.UpRow
import app.widget.UpcomingItem
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.galmero.cattery.R
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Overrides the three view builders of CatteryWidgetBase; the full variant simply returns the
 * compact one.
 */
class CalendarWidgetProvider : CatteryWidgetBase() {

    /**
     * Regular layout: header, a calendar bitmap whose height shrinks as the upcoming list grows,
     * then up to three list rows and the add button.
     */
    override fun buildViews(
        context: Context,
        localeContext: Context,
        now: Long,
        slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_calendar)
        setHeaderTexts(views, localeContext, now)
        views.setTextViewText(R.id.widget_calendar_schedule_kicker, localeContext.getString(R.string.widget_schedule_kicker))

        // 合并生产 + 待办
        val upcoming = ArrayList<UpcomingItem>()
        for (plan in WidgetData.loadBreedingPlans(context).map { it.withDayAt(now) }) {
            upcoming.add(
                UpcomingItem(
                    id = "plan-${plan.planId}",
                    isDue = true,
                    titleKeyArg = plan.motherLabel,
                    sealName = plan.motherLabel,
                    thumb = plan.motherThumb,
                    eventType = "production_due",
                    dateMs = resolveDueMillis(plan, now),
                    planId = plan.planId,
                    eventId = null,
                ),
            )
        }
        for (todo in WidgetData.loadTodoEvents(context).map { it.withDaysUntil(now) }) {
            val ts = todo.eventTimestampMs ?: continue
            upcoming.add(
                UpcomingItem(
                    id = "todo-${todo.id}",
                    isDue = false,
                    titleKeyArg = todo.title + (if (todo.resolvedCatName.isNotEmpty()) " · ${todo.resolvedCatName}" else ""),
                    sealName = todo.resolvedCatName,
                    thumb = null,
                    eventType = todo.eventType,
                    dateMs = ts,
                    planId = null,
                    eventId = todo.id,
                ),
            )
        }
        // Only the first three items after sorting are kept, matching the three entries of
        // rowSlots.
        val list = upcoming.sortedWith(ScheduleComparator(now, 0)).take(3)

        // 月历高度 = 总高度 − 固定部分 − 计划列表高度
        val scheduleH = if (list.isEmpty()) {
            24
        } else {
            list.size * 40
        }
        // Worked example: a 250dp slot with two items gives 250 − 89 − 80 = 81dp; a 200dp slot
        // with three items gives −9, which is raised to the 80dp floor.
        val calHeightDp = (slot.heightDp - 89 - scheduleH).coerceAtLeast(80)

        views.setImageViewBitmap(
            R.id.widget_calendar_image,
            drawCalendarBitmap(context, localeContext, now, slot, calHeightDp.toFloat(), 34f, 15f, 4.5f, 11f),
        )

        val hasSchedule = list.isNotEmpty()
        if (!hasSchedule) {
            // With nothing scheduled, every row and divider is hidden and only the empty-state
            // text is shown.
            rowSlots.forEach { r ->
                views.setViewVisibility(r.container, View.GONE)
                r.line?.let { views.setViewVisibility(it, View.GONE) }
            }
            views.setViewVisibility(R.id.widget_calendar_empty, View.VISIBLE)
            views.setTextViewText(R.id.widget_calendar_empty, localeContext.getString(R.string.widget_empty_schedule))
        } else {
            views.setViewVisibility(R.id.widget_calendar_empty, View.GONE)
            val cLavender = ContextCompat.getColor(context, R.color.pet_lavender)
            val cMintDeep = ContextCompat.getColor(context, R.color.pet_mint_deep)

            // All three slots are visited so that slots beyond the list size are hidden rather
            // than left showing an earlier render. A row's divider is shown or hidden together
            // with its row.
            rowSlots.forEachIndexed { index, r ->
                val item = list.getOrNull(index)
                if (item == null) {
                    views.setViewVisibility(r.container, View.GONE)
                    r.line?.let { views.setViewVisibility(it, View.GONE) }
                    return@forEachIndexed
                }
                views.setViewVisibility(r.container, View.VISIBLE)
                r.line?.let { views.setViewVisibility(it, View.VISIBLE) }
                // Signed day count from now to the item: negative means overdue, 0 today, 1
                // tomorrow.
                val diff = WidgetData.daysBetween(now, item.dateMs)
                // 着色用的颜色资源 id
                val accent = when {
                    diff < 0 -> R.color.pet_rose
                    diff == 0 -> R.color.pet_ink
                    else -> R.color.pet_meow
                }

                if (item.isDue) {
                    views.setViewVisibility(r.tile, View.GONE)
                    views.setViewVisibility(r.icon, View.GONE)
                    views.setViewVisibility(r.seal, View.VISIBLE)
                    views.setImageViewBitmap(
                        r.seal,
                        WidgetHelper.makeAvatar(
                            context,
                            26f,
                            WidgetHelper.loadImage(context, 12, item.thumb),
                            item.sealName,
                            cMintDeep,
                            cLavender,
                        ),
                    )
                    views.setTextViewText(r.title, localeContext.getString(R.string.widget_production_plan, item.titleKeyArg))
                } else {
                    views.setViewVisibility(r.seal, View.GONE)
                    views.setViewVisibility(r.tile, View.VISIBLE)
                    views.setViewVisibility(r.icon, View.VISIBLE)
                    WidgetData.setRemoteColorFilter(views, context, r.tile, accent)
                    // Alpha 0x1F out of 255 makes the tinted tile a faint backdrop behind the
                    // full-strength tinted icon.
                    views.setInt(r.tile, "setImageAlpha", 0x1F)
                    views.setImageViewResource(r.icon, WidgetData.eventTypeIconRes(item.eventType))
                    WidgetData.setRemoteColorFilter(views, context, r.icon, accent)
                    views.setTextViewText(r.title, item.titleKeyArg)
                }

                val remaining = when {
                    // abs(diff) is passed for both arguments, so an item 3 days overdue yields 3,
                    // not −3.
                    diff < 0 -> WidgetHelper.getLocalizedString(localeContext, "w_todo_status_overdue", abs(diff), abs(diff))
                    diff == 0 -> localeContext.getString(R.string.widget_calendar_today)
                    diff == 1 -> localeContext.getString(R.string.widget_calendar_tomorrow)
                    else -> WidgetHelper.getLocalizedString(localeContext, "w_todo_status_days", diff, diff)
                }
                views.setTextViewText(r.days, remaining)
                WidgetData.setRemoteTextColor(
                    views, context, r.days,
                    when {
                        diff < 0 -> R.color.pet_rose
                        diff == 0 -> R.color.pet_ink
                        else -> R.color.pet_lavender
                    },
                )

                // Each row's date uses the pattern from the widget_locale_format string, so the
                // format changes with the widget's language.
                val dateStr = WidgetData.formatDate(item.dateMs, localeContext.getString(R.string.widget_locale_format), WidgetHelper.loadLocale(localeContext))
                views.setTextViewText(r.date, dateStr)

                val uri = if (item.isDue) WidgetHelper.buildBreedingUri(item.planId)
                else WidgetHelper.buildTodoUri(2, item.eventId)
                views.setOnClickPendingIntent(r.container, WidgetHelper.buildOpenPendingIntent(context, uri))
            }
        }

        // The add button gets the same intent in both layouts.
        views.setOnClickPendingIntent(
            R.id.widget_calendar_add,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(3, null)),
        )
        return views
    }

    /**
     * Compact layout: no upcoming list. The grid gets the slot height minus 52dp, at least 60dp,
     * e.g. a 110dp slot gives 58, raised to 60.
     */
    override fun buildCompactViews(
        context: Context,
        localeContext: Context,
        now: Long,
        slot: WidgetSlot,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_calendar_compact)
        setHeaderTexts(views, localeContext, now)
        val h = slot.heightDp - 52
        views.setImageViewBitmap(
            R.id.widget_calendar_image,
            drawCalendarBitmap(
                context, localeContext, now, slot,
                calHeightDp = h.coerceAtLeast(60).toFloat(),
                maxDaySize = 26f, dayTextSp = 12f, dotMaxDp = 3.5f, weekdaySp = 10f,
            ),
        )
        views.setOnClickPendingIntent(
            R.id.widget_calendar_add,
            WidgetHelper.buildOpenPendingIntent(context, WidgetHelper.buildTodoUri(3, null)),
        )
        return views
    }

    /**
     * Same output as the compact layout.
     */
    override fun buildFullViews(
        context: Context,
        localeContext: Context,
        now: Long,
        slot: WidgetSlot,
    ): RemoteViews = buildCompactViews(context, localeContext, now, slot)

    companion object {
        // Fixed view-id sets for the three list rows. The second argument is the divider shown
        // with that row; row one has none, so its line is null and skipped by the `?.let` calls.
        val rowSlots = listOf(
            UpRow(
                R.id.widget_calendar_upcoming_row_1,
                null,
                R.id.widget_calendar_upcoming_tile_1,
                R.id.widget_calendar_upcoming_icon_1,
                R.id.widget_calendar_upcoming_seal_1,
                R.id.widget_calendar_upcoming_title_1,
                R.id.widget_calendar_upcoming_days_1,
                R.id.widget_calendar_upcoming_date_1,
            ),
            UpRow(
                R.id.widget_calendar_upcoming_row_2,
                R.id.widget_calendar_upcoming_divider_1,
                R.id.widget_calendar_upcoming_tile_2,
                R.id.widget_calendar_upcoming_icon_2,
                R.id.widget_calendar_upcoming_seal_2,
                R.id.widget_calendar_upcoming_title_2,
                R.id.widget_calendar_upcoming_days_2,
                R.id.widget_calendar_upcoming_date_2,
            ),
            UpRow(
                R.id.widget_calendar_upcoming_row_3,
                R.id.widget_calendar_upcoming_divider_2,
                R.id.widget_calendar_upcoming_tile_3,
                R.id.widget_calendar_upcoming_icon_3,
                R.id.widget_calendar_upcoming_seal_3,
                R.id.widget_calendar_upcoming_title_3,
                R.id.widget_calendar_upcoming_days_3,
                R.id.widget_calendar_upcoming_date_3,
            ),
        )

        /** 生产计划的到期日：优先用配种时间当天零点加上天数，否则回退到今天零点加倒计时。 */
        fun resolveDueMillis(plan: BreedingPlan, now: Long): Long {
            // Only a positive breeding timestamp is used; null or zero falls back to today. Both
            // branches truncate to local midnight, so the result is always a day start. Example:
            // bred at 14:30 with breedDay 63 gives midnight 63 days after the breeding day.
            // DAY_OF_YEAR addition rolls over months and years.
            val breedingTs = plan.breedingTimestampMs
            val due = Calendar.getInstance()
            if (breedingTs != null && breedingTs > 0L) {
                val start = Calendar.getInstance()
                start.timeInMillis = breedingTs
                start.set(Calendar.HOUR_OF_DAY, 0)
                start.set(Calendar.MINUTE, 0)
                start.set(Calendar.SECOND, 0)
                start.set(Calendar.MILLISECOND, 0)
                due.timeInMillis = start.timeInMillis
                due.add(Calendar.DAY_OF_YEAR, plan.breedDay)
            } else {
                val start = Calendar.getInstance()
                start.timeInMillis = now
                start.set(Calendar.HOUR_OF_DAY, 0)
                start.set(Calendar.MINUTE, 0)
                start.set(Calendar.SECOND, 0)
                start.set(Calendar.MILLISECOND, 0)
                due.timeInMillis = start.timeInMillis
                due.add(Calendar.DAY_OF_YEAR, plan.countdownDay)
            }
            return due.timeInMillis
        }

        // Sets the header texts shared by both layouts; the month title is formatted from now with
        // a localized month pattern.
        fun setHeaderTexts(views: RemoteViews, localeContext: Context, now: Long) {
            val monthFormat = localeContext.getString(R.string.widget_calendar_month_format)
            views.setTextViewText(
                R.id.widget_calendar_month,
                WidgetData.formatDate(now, monthFormat, WidgetHelper.loadLocale(localeContext)),
            )
            views.setTextViewText(R.id.widget_calendar_kicker, localeContext.getString(R.string.widget_calendar_kicker))
            views.setTextViewText(R.id.widget_calendar_due, localeContext.getString(R.string.widget_calendar_due))
            views.setTextViewText(R.id.widget_calendar_sep, localeContext.getString(R.string.widget_calendar_sep))
        }

        // Draws a full month grid for the month containing now, including leading and trailing
        // days from neighbouring months, and returns it as one bitmap sized to fit the given
        // height.
        fun drawCalendarBitmap(
            context: Context,
            localeContext: Context,
            now: Long,
            slot: WidgetSlot,
            calHeightDp: Float,
            maxDaySize: Float,
            dayTextSp: Float,
            dotMaxDp: Float,
            weekdaySp: Float,
        ): Bitmap {
            // Grid width is the slot width minus 28dp, never under 120dp.
            val widthDp = (slot.widthDp - 28)
                .coerceAtLeast(120).toFloat()

            // 待办按逾期与未到期分开记（颜色不同）。
            val dueMap = HashMap<Int, Int>() // dayKey -> bit
            for (plan in WidgetData.loadBreedingPlans(context).map { it.withDayAt(now) }) {
                val dueMs = resolveDueMillis(plan, now)
                val c = Calendar.getInstance().apply { timeInMillis = dueMs }
                val key = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 +
                    c.get(Calendar.DAY_OF_MONTH)
                dueMap[key] = (dueMap[key] ?: 0) or DUE_BIT_PRODUCTION
            }
            for (e in WidgetData.loadTodoEvents(context)) {
                val ts = e.eventTimestampMs ?: continue
                val c = Calendar.getInstance().apply { timeInMillis = ts }
                val key = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 +
                    c.get(Calendar.DAY_OF_MONTH)
                val bit = if (WidgetData.daysBetween(now, ts) < 0) DUE_BIT_OVERDUE_TODO else DUE_BIT_TODO
                dueMap[key] = (dueMap[key] ?: 0) or bit
            }

            // The widget language picks the Locale: "en" maps to US, "zh-Hant" to Taiwan, and
            // anything else falls back to Simplified Chinese. This drives the first day of the
            // week and the weekday labels.
            val locale = when (WidgetHelper.loadLocale(localeContext)) {
                "en" -> Locale.US
                "zh-Hant" -> Locale.forLanguageTag("zh-Hant-TW")
                else -> Locale.forLanguageTag("zh-Hans-CN")
            }
            val cInkHigh = ContextCompat.getColor(context, R.color.pet_ink_high)
            val cText = ContextCompat.getColor(context, R.color.pet_mauve)
            val cLavender = ContextCompat.getColor(context, R.color.pet_lavender)
            val cMeow = ContextCompat.getColor(context, R.color.pet_meow)
            val cRose = ContextCompat.getColor(context, R.color.pet_rose)

            val calWidthPx = WidgetHelper.dpToPixels(context, widthDp)
            val calHeightPx = WidgetHelper.dpToPx(context, calHeightDp)

            val today = Calendar.getInstance(locale).apply { timeInMillis = now }
            val todayKey = WidgetHelper.dateKey(today)
            val todayMonth = today.get(Calendar.MONTH)

            // gridStart is midnight on the 1st of the current month.
            val gridStart = Calendar.getInstance(locale).apply {
                val start = Calendar.getInstance().also {
                    it.timeInMillis = now
                    it.set(Calendar.HOUR_OF_DAY, 0)
                    it.set(Calendar.MINUTE, 0)
                    it.set(Calendar.SECOND, 0)
                    it.set(Calendar.MILLISECOND, 0)
                }
                this.timeInMillis = start.timeInMillis
                set(Calendar.DAY_OF_MONTH, 1)
            }
            // Leading blank cells before the 1st. Example: the 1st falls on Wednesday (4) with
            // Sunday (1) first, giving 3. The +7 keeps it non-negative: Sunday (1) with Monday (2)
            // first gives (1 − 2 + 7) % 7 = 6.
            val startOffset = (
                (gridStart.get(Calendar.DAY_OF_WEEK) - gridStart.firstDayOfWeek + 7) % 7
                ).toInt()
            // Rows needed for the offset plus the month length: 3 + 31 = 34 gives 5 rows, and 6 +
            // 31 = 37 gives 6.
            val totalRows = max(
                1,
                ceil((startOffset + gridStart.getActualMaximum(Calendar.DAY_OF_MONTH)) / 7.0).toInt(),
            )

            val weekFmt = DateFormatSymbols(locale)
            val weekLabels = weekFmt.shortWeekdays
            val weekPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, weekdaySp, context.resources.displayMetrics,
                )
                color = cText
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
            val headerHeight = weekPaint.textSize * 1.7f
            // Available height is split evenly across rows, then clamped so a row is at least 8dp
            // and at most maxDaySize dp.
            val rowHeight = min(
                WidgetHelper.dpToPx(context, maxDaySize),
                max(
                    (calHeightPx - headerHeight) / totalRows,
                    WidgetHelper.dpToPx(context, 8f),
                ),
            )
            val cellWidth = calWidthPx / 7f
            // The bitmap height comes from the clamped rows, so it can be shorter than calHeightPx
            // when rows hit the maxDaySize cap.
            val bitmapHeight = max(
                1,
                (rowHeight * totalRows + headerHeight).roundToInt(),
            )

            val bitmap = Bitmap.createBitmap(calWidthPx, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The day circle is 72% of the smaller of maxDaySize and the row height. Dots are at
            // most 20% of the row, and the gap is at least 0.5dp.
            val circleSize = min(WidgetHelper.dpToPx(context, maxDaySize) * 0.72f, rowHeight * 0.72f)
            val dotSize = min(WidgetHelper.dpToPx(context, dotMaxDp), rowHeight * 0.2f)
            val dotGap = max(WidgetHelper.dpToPx(context, 0.5f), rowHeight * 0.06f)

            // Day digits are capped at 74% of the circle so they stay inside the today ring.
            val dayTextSize = min(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dayTextSp, context.resources.displayMetrics),
                circleSize * 0.74f,
            )
            val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = dayTextSize
            }
            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

            for (col in 0 until 7) {
                // shortWeekdays is indexed by Calendar.DAY_OF_WEEK (1–7), so columns are rotated
                // from firstDayOfWeek. With Monday (2) first, col 6 gives (2 − 1 + 6) % 7 + 1 = 1,
                // which is Sunday.
                val weekday = (gridStart.firstDayOfWeek - 1 + col) % 7 + 1
                // A missing or empty label leaves that column header blank rather than failing.
                val label = weekLabels.getOrNull(weekday)?.takeIf { it.isNotEmpty() } ?: continue
                // 中日韩字符的星期名取最后一个字，其余取首字母
                val short = if (label.first() > '\u2E80') label.last().toString() else label.take(1)
                val cx = cellWidth * col + cellWidth / 2f
                // The weekday baseline sits at 72% of the header height.
                canvas.drawText(short, cx, headerHeight * 0.72f, weekPaint)
            }

            // The cursor starts startOffset days before the 1st, so the first row begins on
            // firstDayOfWeek with trailing days of the previous month.
            val cursor = Calendar.getInstance(locale).apply {
                timeInMillis = gridStart.timeInMillis
                add(Calendar.DAY_OF_YEAR, -startOffset)
            }

            for (row in 0 until totalRows) {
                for (col in 0 until 7) {
                    val dayKey = WidgetHelper.dateKey(cursor)
                    // Only the month is compared, not the year; this suffices because the grid
                    // spans at most six weeks around one month.
                    val inMonth = cursor.get(Calendar.MONTH) == todayMonth
                    val isToday = dayKey == todayKey
                    val cellLeft = cellWidth * col
                    val cx = cellLeft + cellWidth / 2f
                    // The circle centre is half a circle below the row top, not the row centre,
                    // which leaves room under the number for dots.
                    val cy = headerHeight + row * rowHeight + circleSize / 2f

                    // The ring radius is reduced by half the stroke so the outer edge stays within
                    // circleSize.
                    if (isToday) {
                        dotPaint.style = Paint.Style.STROKE
                        dotPaint.strokeWidth = WidgetHelper.dpToPx(context, 1f)
                        dotPaint.color = cLavender
                        canvas.drawCircle(cx, cy, circleSize / 2f - dotPaint.strokeWidth / 2f, dotPaint)
                    }

                    // Days from neighbouring months are drawn at 30% alpha, and today in bold
                    // lavender.
                    dayPaint.color = when {
                        !inMonth -> WidgetHelper.withAlpha(cText, 0.3f)
                        isToday -> cLavender
                        else -> cInkHigh
                    }
                    dayPaint.typeface = Typeface.create(Typeface.DEFAULT, if (isToday) Typeface.BOLD else Typeface.NORMAL)
                    val fm = dayPaint.fontMetrics
                    // Ascent is negative in font metrics, so this shifts the baseline to centre
                    // the glyphs vertically on cy.
                    val ty = cy - (fm.ascent + fm.descent) / 2f
                    canvas.drawText(cursor.get(Calendar.DAY_OF_MONTH).toString(), cx, ty, dayPaint)

                    // Days outside the current month never get dots, even if they have events.
                    val flags = if (inMonth) dueMap[dayKey] ?: 0 else 0
                    if (flags != 0) {
                        // 日期圆圈底边（≈ cy + circleSize/2）下方留一段间隙，避免圆点贴字。
                        val topY = cy + circleSize / 2f + dotGap + dotSize / 2f
                        val colors = ArrayList<Pair<Int, Boolean>>(3) // (color, filled)
                        if (flags and DUE_BIT_OVERDUE_TODO != 0) colors.add(Pair(cRose, true))
                        if (flags and DUE_BIT_PRODUCTION != 0) colors.add(Pair(cMeow, true))
                        if (flags and DUE_BIT_TODO != 0) colors.add(Pair(WidgetHelper.withAlpha(cInkHigh, 0.55f), false))
                        val displayCount = colors.size
                        if (displayCount > 0) {
                            val dotStep = dotSize * 0.5f
                            // The dot row is centred on the cell. Example: three 4px dots with
                            // step 2px give a span of 2·2 + 3·4 = 16; startX is cx − 6, and the
                            // centres fall at cx − 6, cx and cx + 6.
                            val dotSpan = (displayCount - 1) * dotStep + displayCount * dotSize
                            val startX = cx - dotSpan / 2f + dotSize / 2f
                            var x = startX
                            for ((color, filled) in colors) {
                                dotPaint.color = color
                                if (filled) {
                                    dotPaint.style = Paint.Style.FILL
                                    canvas.drawCircle(x, topY, dotSize / 2f, dotPaint)
                                } else {
                                    dotPaint.style = Paint.Style.STROKE
                                    // The outline stroke is at least 0.5dp or 22% of the dot, and
                                    // the radius is inset so outlined dots match filled ones in
                                    // size.
                                    dotPaint.strokeWidth = max(
                                        TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 0.5f,
                                            context.resources.displayMetrics,
                                        ),
                                        dotSize * 0.22f,
                                    )
                                    canvas.drawCircle(x, topY, dotSize / 2f - dotPaint.strokeWidth / 2f, dotPaint)
                                }
                                x += dotSize + dotStep
                            }
                        }
                    }

                    // The cursor advances one day per cell; adding to DAY_OF_YEAR rolls over month
                    // and year ends.
                    cursor.add(Calendar.DAY_OF_YEAR, 1)
                }
            }

            return bitmap
        }

        // Distinct powers of two, so the flags can be OR-ed into one value and tested
        // independently.
        private const val DUE_BIT_PRODUCTION = 1
        private const val DUE_BIT_TODO = 2
        private const val DUE_BIT_OVERDUE_TODO = 4
    }
}
