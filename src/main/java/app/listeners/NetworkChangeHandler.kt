/*
 * Forwards network state changes to Dart through the plugin's emit as type-tagged maps.
 */
package app.listeners

import com.galmero.gv_native.GvNativePlugin

/** Sends each new network state to Dart as `{type: "network", state}`. */
class NetworkChangeHandler(private val plugin: GvNativePlugin) : (Map<String, Any?>) -> Unit {
    override fun invoke(state: Map<String, Any?>) {
        plugin.emit(mapOf("type" to "network", "state" to state))
    }
}
