/*
 * Yields null when no player is linked or when the plugin no longer has that player id.
 */
package com.galmero.gv_native

/** The recorder's clock: where the linked preview player stands now, in ms. */
class PlayerClock(private val playerId: Long?, private val plugin: GvNativePlugin) : RecordClock {
    override fun sourceTimeNow(): Double? = playerId?.let { plugin.players[it]?.positionMs }
}
