/*
 * One upcoming event with its title argument, seal, thumbnail, type, date and optional links.
 */
package app.widget

data class UpcomingItem(
    @JvmField val id: String,
    val isDue: Boolean,
    val titleKeyArg: String,
    val sealName: String,
    val thumb: String?,
    val eventType: String,
    @JvmField val dateMs: Long,
    val planId: String?,
    val eventId: String?
)
