/*
 * Sends a payment request through the pay SDK and leaves the Dart result open until
 * WXPayEntryActivity reports back through the static pendingResult callback. pay checks seven
 * arguments, records appId statically, registers the app, confirms the client is installed, and
 * then builds the request. pendingResult is set before sendReq and cleared again if sending fails.
 * A new pay call replaces the stored callback.
 */
package app.plugins

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 微信支付插件，通道 "com.cattery.pay/wechat"。
 * pay 发出 PayReq，结果由 WXPayEntryActivity 经 [pendingResult] 回给 Dart。
 */
class WeChatPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    companion object {
        /** The app id of the last pay call; WXPayEntryActivity opens the SDK with the same id. */
        @JvmStatic
        var appId: String? = null

        @JvmStatic
        var pendingResult: ((Map<String, Any>) -> Unit)? = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.pay/wechat")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pay") return result.notImplemented()
        val keys = listOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign")
        // Any argument type is accepted and turned into its string form, so a numeric timeStamp
        // such as 12345 becomes "12345". A missing value stays null.
        val args = keys.associateWith { call.argument<Any>(it)?.toString() }
        if (args.values.any { it.isNullOrEmpty() }) {
            // The message lists every missing or empty key, for example [nonceStr, sign], not just
            // the first one.
            return result.error("INVALID_ARGS", "缺少参数: " + keys.filter { args[it].isNullOrEmpty() }, null)
        }
        appId = args["appId"]
        val api = WXAPIFactory.createWXAPI(context, appId, false)
        api.registerApp(appId)
        // This check runs after registerApp but before pendingResult is set, so a failed check
        // leaves no callback waiting.
        if (!api.isWXAppInstalled) return result.error("WECHAT_NOT_INSTALLED", "未安装微信", null)
        val req = PayReq().apply {
            this.appId = args["appId"]
            partnerId = args["partnerId"]
            prepayId = args["prepayId"]
            packageValue = args["packageValue"]
            nonceStr = args["nonceStr"]
            timeStamp = args["timeStamp"]
            sign = args["sign"]
        }
        pendingResult = { result.success(it) }
        if (!api.sendReq(req)) {
            pendingResult = null
            result.error("SEND_FAILED", "微信支付请求未发出", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
