/*
 * Holds five nullable counts and a nullable sync time.
 */
package app.widget

data class OverviewSnapshot(
    val forSale: Int?,
    val minors: Int?,
    val breeding: Int?,
    val parents: Int?,
    val overdueTodos: Int?,
    val syncedAtMs: Long?
)
