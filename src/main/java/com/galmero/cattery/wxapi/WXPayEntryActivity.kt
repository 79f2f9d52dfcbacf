/*
 * Receives the callback intent that the WeChat SDK sends after a payment. It turns a payment
 * response into a plain map and hands it to the single waiting callback in
 * WeChatPlugin.pendingResult. Both onCreate and onNewIntent pass the intent to handleIntent, which
 * calls back into onReq or onResp. The page closes from onResp, or in onCreate when setup throws.
 */
package com.galmero.cattery.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.plugins.WeChatPlugin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// 接收微信 SDK 的回调，把支付结果交给等待中的回调后关闭页面
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // The API object is built from WeChatPlugin.appId when the page is created, and
            // onNewIntent reuses it.
            api = WXAPIFactory.createWXAPI(this, WeChatPlugin.appId, false)
            val handled = api.handleIntent(intent, this)
            println("✅ [WXPayEntryActivity] 微信回调处理: $handled")
        } catch (e: Exception) {
            println("❌ [WXPayEntryActivity] 处理回调异常: ${e.message}")
            e.printStackTrace()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback before that callback is
        // handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        println("ℹ️ [WXPayEntryActivity] onReq: ${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        println("🔔 [WXPayEntryActivity] 收到支付结果")

        if (resp is PayResp) {
            val errCode = resp.errCode
            // Null strings become empty strings, so every value in the map handed over is
            // non-null.
            val errStr = resp.errStr ?: ""
            val transaction = resp.transaction ?: ""
            val openId = resp.openId ?: ""

            println("📊 [WXPayEntryActivity] 支付结果:")
            println("   errCode: $errCode")
            println("   errStr: $errStr")
            println("   transaction: $transaction")

            val result = mapOf(
                "errCode" to errCode,
                "errStr" to errStr,
                "transaction" to transaction,
                "openId" to openId
            )

            WeChatPlugin.pendingResult?.invoke(result)
            // Clearing the callback after one call means a later response finds null and is
            // delivered nowhere.
            WeChatPlugin.pendingResult = null

            println("✅ [WXPayEntryActivity] 支付结果已回调")
        } else {
            println("⚠️ [WXPayEntryActivity] 非支付响应: ${resp?.type}")
        }

        finish()
    }
}
