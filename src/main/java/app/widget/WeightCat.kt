package app.widget

/**
 * 单只猫的体重数据。[alert] 为 null 表示无告警。
 */
data class WeightCat(
    val catId: String,
    @JvmField val name: String,
    val thumb: String?,
    val planId: String?,
    val litterName: String?,
    val latestWeightG: Double?,
    val weighedTodayRaw: Boolean,
    val latestWeighedAtMs: Long?,
    val series: List<Double>,
    @JvmField val alert: WeightAlert?,
    val syncedAtMs: Long?,
) {
    /**
     * An empty name is shown as a dash.
     */
    val displayName: String get() = name.ifEmpty { "—" }
    /**
     * A missing alert or missing drop reads as 0.0.
     */
    val alertDropGrams: Double get() = alert?.dropGrams ?: 0.0

    /**
     * 判断是否在 [nowMs] 当天称过重：
     *  1. `latestWeighedAtMs` 有效（> 0）→ 只看它是否与 nowMs 同一天。
     *  2. 否则 `syncedAtMs` 有效、与 nowMs 同一天且 weighedTodayRaw 为 true。
     *
     * 都不满足 → 非当天。
     */
    fun isWeighedOn(nowMs: Long): Boolean {
        val weighed = latestWeighedAtMs?.takeIf { it > 0L }
        // A valid weigh time alone decides the answer, and weighedTodayRaw is ignored.
        if (weighed != null) return WidgetData.daysBetween(weighed, nowMs) == 0
        // A null, zero or negative sync time means not weighed today.
        val synced = syncedAtMs.takeIf { (it ?: 0L) > 0L } ?: return false
        return WidgetData.daysBetween(synced, nowMs) == 0 && weighedTodayRaw
    }
}
