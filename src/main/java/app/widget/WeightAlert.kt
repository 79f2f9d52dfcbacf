/*
 * Carries a weight alert, and the level string alone decides urgency, ignoring case.
 */
package app.widget

import java.util.Locale

/**
 * 体重告警：level 为告警级别，dropGrams / days 可缺失。
 */
data class WeightAlert(
    val level: String,
    val dropGrams: Double?,
    val days: Int?,
) {
    val isUrgent: Boolean get() = level.lowercase(Locale.US) == "urgent"
}
