/*
 * Adds a new instance of each of three plugins to the engine's plugin registry, in the order
 * listed.
 */
package io.flutter.plugins

import app.barcode.BarcodeScannerPlugin
import com.galmero.gv_native.GvNativePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin

/** The plugins the app holds besides those MainActivity adds itself. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(GvNativePlugin())
        flutterEngine.plugins.add(BarcodeScannerPlugin())
        flutterEngine.plugins.add(SharedPreferencesPlugin())
    }
}
