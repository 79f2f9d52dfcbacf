/*
 * One dated photo record with its cat, optional type and remark.
 */
package app.widget

data class DailyPhoto(
    val recordId: String,
    val url: String,
    val catName: String,
    val catThumb: String?,
    val dateMs: Long,
    val typeText: String?,
    val remark: String?
)
