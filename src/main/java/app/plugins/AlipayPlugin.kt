/*
 * Exposes one pay call to Dart over a method channel. The call checks the order string and the
 * current activity, then starts a named worker thread that runs TaskRunnable with the activity,
 * order, plugin and channel result. The activity field follows the ActivityAware callbacks: it is
 * set on attach and reattach and cleared on both detach paths, so a call made while no activity is
 * attached fails at once with NO_ACTIVITY. parseResult turns a pay result map into the flat map
 * sent to Dart, and mainHandler is a main-looper handler open to Java callers.
 */
package app.plugins

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.camera.core.processing.TaskRunnable
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 支付宝支付插件，通道 "com.cattery.pay/alipay"。
 * pay(orderInfo) 在后台线程调起 PayTask.payV2，结果回到主线程。
 */
class AlipayPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null

    companion object {
        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        /** resultStatus 9000 is a paid order; every other status is passed on for Dart to judge. */
        @JvmStatic
        fun parseResult(payResult: Map<String, String>): Map<String, Any?> = mapOf(
            "resultStatus" to payResult["resultStatus"].orEmpty(),
            "result" to payResult["result"].orEmpty(),
            "memo" to payResult["memo"].orEmpty(),
            "success" to (payResult["resultStatus"] == "9000"),
        )
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.pay/alipay")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pay") return result.notImplemented()
        val orderInfo = call.argument<String>("orderInfo")
        if (orderInfo.isNullOrEmpty()) return result.error("INVALID_ARGS", "缺少 orderInfo 参数", null)
        val act = activity ?: return result.error("NO_ACTIVITY", "支付需要前台页面", null)
        // onMethodCall returns without answering. The result is handed to TaskRunnable, and under
        // the channel's contract it must be answered exactly once.
        Thread(TaskRunnable(act, orderInfo, this, result), "alipay-pay").start()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
