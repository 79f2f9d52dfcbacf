/*
 * One recent-order row built by ShopOrdersSyncer; atMs may be null.
 */
package app.widget

data class ShopOrderRow(
    val id: Long,
    val title: String,
    val atMs: Long?
)
