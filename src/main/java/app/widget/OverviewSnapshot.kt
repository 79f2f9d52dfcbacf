package app.widget

/**
 * Null marks a count that is unknown, which is different from zero.
 */
data class OverviewSnapshot(
    val forSale: Int?,
    val fathers: Int?,
    val mothers: Int?,
    val parents: Int?,
    val overdueTodos: Int?,
    val syncedAtMs: Long?
)
