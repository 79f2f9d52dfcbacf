/*
 * ShopOrdersSyncer fills the first four fields; canSeeMoney and syncedAtMs keep their null
 * defaults.
 */
package app.widget

import java.math.BigDecimal

data class ShopOrdersSnapshot(
    val shopOn: Boolean? = null,
    val toShip: Int? = null,
    val todayAmount: BigDecimal? = null,
    val todayCount: Int? = null,
    val canSeeMoney: Boolean? = null,
    val syncedAtMs: Long? = null
)
