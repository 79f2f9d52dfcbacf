package com.galmero.gv_native

/** The recorder's clock (kind 0): where the linked preview player stands now, in ms. */
class PlayerClock(val kind: Int, private val playerId: Long?, private val plugin: GvNativePlugin) : RecordClock {
    override fun sourceTimeNow(): Double? = playerId?.let { plugin.players[it]?.positionMs }
}
