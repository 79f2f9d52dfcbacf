/*
 * Holds one to-do event for the home-screen widget and derives display values from it. These are a
 * millisecond time, taken from the explicit timestamp or parsed from a date-only string, the cat
 * name to show, and a copy whose day count and overdue flag are recomputed against a given
 * reference day.
 */
package app.widget

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 桌面待办小组件的一条事件。
 *
 * [cats] 列出该事件涉及的猫；[resolvedCatName] 取首只猫的名字，没有时回落到 [catName]。
 */
data class TodoEvent(
    val id: String,
    val title: String,
    val eventType: String,
    val eventTimestampMs: Long?,
    val eventDateStr: String?,
    val time: String,
    val daysUntil: Int,
    val isOverdue: Boolean,
    val catName: String,
    val catThumb: String?,
    val cats: List<CatRef>,
    val note: String?,
) {
    companion object {
        @JvmField
        val ORDER = TodoEventComparator()
    }
    /**
     * 事件时刻（毫秒），供 [WidgetData.daysBetween] 用。
     * 优先用 [eventTimestampMs]，否则把纯日期 [eventDateStr]（`yyyy-MM-dd`）按本地时区解析成零点。
     * 两个都没有或解析失败时返回 null。
     */
    val resolvedTimestampMs: Long?
        get() {
            if (eventTimestampMs != null) return eventTimestampMs
            return eventDateStr?.let {
                // SimpleDateFormat uses the default time zone, so the date parses to that day's
                // local midnight. runCatching turns a parse failure into null, so the getter never
                // throws.
                runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it)?.time }.getOrNull()
            }
        }

    /**
     * 视图实际显示的猫名：首只猫的名字，没有时回落到 [catName]。
     */
    val resolvedCatName: String
        get() = cats.firstOrNull()?.name ?: catName

    /** 以 [todayMs] 为参考日重新算出 [daysUntil]/[isOverdue]；没有事件时刻时原样返回。 */
    fun withDaysUntil(todayMs: Long): TodoEvent {
        // Without a resolvable time, the stored daysUntil and isOverdue are kept unchanged.
        val ts = resolvedTimestampMs ?: return this
        val d = WidgetData.daysBetween(todayMs, ts)
        // Only a negative day count marks the event overdue, so d = -1 gives true while d = 0
        // gives false.
        return copy(daysUntil = d, isOverdue = d < 0)
    }
}
