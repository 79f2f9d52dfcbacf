package app.listeners

import com.galmero.gv_native.GvNativePlugin

/** Sends each new network state to Dart as `{type: "network", connected, type, metered}` (kind 4). */
class NetworkChangeHandler(private val plugin: GvNativePlugin, val kind: Int) : (Map<String, Any?>) -> Unit {
    override fun invoke(state: Map<String, Any?>) {
        plugin.emit(mapOf("type" to "network", "state" to state))
    }
}
