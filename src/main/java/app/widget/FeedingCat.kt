/*
 * Tracks one cat's feeding schedule. The next due time is the last feeding plus the interval. When
 * nightQuiet is set, a time in the 23:00 to 6:00 window moves to 6:00. There is also a five-minute
 * just-fed flag, and a daily count that reads as zero once its count day is no longer today.
 */
package app.widget

import java.util.Calendar
import java.util.concurrent.TimeUnit

data class FeedingCat(
    val catId: String,
    val planId: String?,
    val name: String,
    val thumb: String?,
    val birthdayMs: Long?,
    val dayAgeDays: Int,
    val lastWeightG: Double?,
    val fedAtMs: Long?,
    val intervalMinutes: Int,
    val nightQuiet: Boolean,
    val todayCount: Int,
    val todayTarget: Int,
    val countDayMs: Long? = null,
    /** 默认单次喂食量 毫升 */
    val defaultAmountMl: Double = 0.0
) {
    /** 下次喂食时刻 上次喂食+间隔 未喂过或无间隔返回 null */
    fun getNextDueMs(): Long? {
        // A zero or negative fedAtMs counts as never fed.
        val fed = fedAtMs?.takeIf { it > 0 } ?: return null
        if (intervalMinutes <= 0) return null
        return fed + TimeUnit.MINUTES.toMillis(intervalMinutes.toLong())
    }

    /** 下次提醒时刻 夜间免打扰(23:00 至 6:00)时顺延到 6:00 */
    fun getNextFeedMs(): Long? {
        val nextMs = getNextDueMs() ?: return null
        if (!nightQuiet) return nextMs
        val cal = Calendar.getInstance().apply { timeInMillis = nextMs }
        val h = cal.get(Calendar.HOUR_OF_DAY)
        if (h >= 23 || h < 6) {
            // Example: a time due at 23:30 moves to 6:00 the next day, while one due at 2:10 moves
            // to 6:00 the same day.
            if (h >= 23) cal.add(Calendar.DAY_OF_YEAR, 1)
            cal.set(Calendar.HOUR_OF_DAY, 6); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
        return nextMs
    }

    /** 刚喂完 五分钟内 */
    fun isJustFed(nowMs: Long): Boolean {
        val fed = fedAtMs?.takeIf { it > 0 } ?: return false
        val elapsed = nowMs - fed
        return 0L <= elapsed && elapsed < 300_000L
    }

    /** 距下次提醒点的毫秒 正=仍待 过点为负 无间隔返最大值 */
    fun getMsUntilNext(nowMs: Long): Long {
        // No next time exists when the cat has never been fed or has no interval.
        val next = getNextFeedMs() ?: return Long.MAX_VALUE
        return next - nowMs
    }

    /** 计数日不是 todayMs 当天时 今日次数归零 */
    fun getTodayCountAt(todayMs: Long): Int {
        val countDay = countDayMs?.takeIf { it > 0 }
        // A missing count day keeps the stored count as it is.
        return if (countDay == null || WidgetData.daysBetween(countDay, todayMs) == 0) todayCount else 0
    }
}
