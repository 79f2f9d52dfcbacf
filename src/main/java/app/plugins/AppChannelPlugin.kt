/*
 * Registers the app channel when the engine attaches and hands every call on it to a
 * FrameController built with this plugin and 0. Detaching removes the handler.
 */
package app.plugins

import app.barcode.FrameController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/** 应用信息通道 "com.cattery.app/channel"，由 FrameController.onMethodCall 应答。 */
class AppChannelPlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel

    /** The in-app update client; no store update service is bound here, so it stays null. */
    var updateClient: Any? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.app/channel")
        // A new FrameController is made on each attach, so nothing it holds carries over from an
        // earlier engine.
        channel.setMethodCallHandler(FrameController(this, 0))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
