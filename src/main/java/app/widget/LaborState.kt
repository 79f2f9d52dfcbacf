/*
 * Holds one labor session's state; toMap exposes every field under its own property name.
 */
package app.widget

data class LaborState(
    val active: Boolean,
    val planId: String,
    val motherName: String,
    val laborStartMs: Long,
    val kittenCount: Int,
    val lastBornMs: Long,
    val endedAtMs: Long
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "active" to active,
        "planId" to planId,
        "motherName" to motherName,
        "laborStartMs" to laborStartMs,
        "kittenCount" to kittenCount,
        "lastBornMs" to lastBornMs,
        "endedAtMs" to endedAtMs
    )
}
