/*
 * Holds one breeding pair's state for display: labels with a dash for empty names, due and overdue
 * flags, and a 0 to 1 progress ratio. withDayAt recomputes the days from the breeding timestamp.
 */
package app.widget

data class BreedingPlan(
    val id: String,
    val motherName: String,
    val motherThumb: String?,
    val fatherName: String,
    val fatherThumb: String?,
    val currentDay: Int,
    /** 剩余天数 负数表示已超期 */
    @JvmField val countdownDay: Int,
    val dueDateText: String?,
    val breedDay: Int,
    /** 配种时间戳 用于按实际时刻算日龄 null 则用给定日龄 */
    val breedingTimestampMs: Long? = null
) {
    val planId: String get() = id
    val motherLabel: String get() = motherName.ifEmpty { "—" }
    val pairLabel: String get() = motherLabel + " × " + fatherName.ifEmpty { "—" }
    val isDue: Boolean get() = countdownDay == 0
    val isOverdue: Boolean get() = countdownDay < 0
    val progress: Float
        get() = when {
            // Due or overdue plans show as full; otherwise breedDay 63 and currentDay 40 gives
            // about 0.63.
            countdownDay <= 0 -> 1f
            breedDay <= 0 -> 0f
            else -> (currentDay.toFloat() / breedDay).coerceIn(0f, 1f)
        }

    /** 按配种时间戳折算到 nowMs 时的日龄与剩余日 无时间戳则原样返回 */
    fun withDayAt(nowMs: Long): BreedingPlan {
        val bt = breedingTimestampMs ?: return this
        val d = WidgetData.daysBetween(bt, nowMs)
        // Example: breedDay 63 with 65 elapsed days gives countdownDay -2, so isOverdue is true.
        return copy(currentDay = d, countdownDay = breedDay - d)
    }
}
