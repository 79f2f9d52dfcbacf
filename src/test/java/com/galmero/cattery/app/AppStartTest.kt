/*
 * Drives the app's start under Robolectric: each test builds MainActivity, takes its engine's
 * DartExecutor and plays the Dart side by sending method calls and reading the replies and sent
 * messages. Plugin state kept in statics (privacy consent, pending click, WeChat callback, plugin
 * instance) is shared between tests, so it is reset before each one or restored inside the test
 * that changes it. Replies that come from worker threads are polled for by sleeping and draining
 * the main looper.
 */
package com.galmero.cattery.app

import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.window.SplashScreenView
import app.plugins.SplashExitListener
import app.plugins.UmengPushPlugin
import app.plugins.WeChatPlugin
import com.galmero.cattery.MainActivity
import com.galmero.cattery.MyApplication
import com.galmero.cattery.push.MfrMessageActivity
import com.galmero.cattery.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start and the plugins MainActivity registers, with the Dart side played through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var dart: DartExecutor

    @Before
    fun start() {
        // These statics outlive a single test, so consent and any waiting notification click are
        // cleared before the activity registers its plugins.
        MyApplication.privacyConsentGiven = false
        UmengPushPlugin.pendingClick = null
        // setup() runs the activity through create, start and resume, which registers the plugins
        // on its engine.
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles once after sending, so a handler that answers through a main-thread post has replied
     * before the caller reads the reply.
     */
    private fun call(channel: String, method: String, args: Any? = null): DartExecutor.Reply =
        dart.call(channel, method, args).also { idle() }

    /** Waits for an answer that comes from another thread. */
    private fun await(reply: DartExecutor.Reply): DartExecutor.Reply {
        // Polls at most 100 times with 50 ms sleeps, about 5 s, and returns the reply even if it
        // is still unanswered; the caller's assertions then fail.
        repeat(100) { if (!reply.replied) { Thread.sleep(50); idle() } }
        return reply
    }

    @Test
    fun startRegistersEveryPluginAndTheSplashLeaves() {
        // An exact set, so both a missing channel and an unexpected one fail the test.
        assertEquals(
            setOf("com.cattery.app/channel", "com.cattery.pay/alipay", "com.cattery.pay/wechat", "com.cattery.prefs/store", "com.cattery.push/umeng",
                "com.cattery.scanner/event", "com.cattery.scanner/method", "com.cattery.widget/sync",
                "gv_native/engine", "gv_native/events", "gv_native/job_events", "gv_native/jobs"),
            dart.channels(),
        )
        val app = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(app)
        // The view is given a parent so the exit listener has something to act on; afterwards it
        // must be GONE.
        val splash = SplashScreenView(app).also { parent.addView(it) }
        SplashExitListener().onSplashScreenExit(splash)
        assertEquals(android.view.View.GONE, splash.visibility)
    }

    @Test
    fun alipayPayAnswersTheShapedResultOnTheMainThread() {
        assertEquals("INVALID_ARGS", call("com.cattery.pay/alipay", "pay", emptyMap<String, Any>()).errorCode)
        @Suppress("UNCHECKED_CAST")
        val result = await(call("com.cattery.pay/alipay", "pay", mapOf("orderInfo" to "app_id=1&sign=x"))).result as Map<String, Any?>
        assertEquals(setOf("resultStatus", "result", "memo", "success"), result.keys)
        // success must be true exactly when resultStatus is the string "9000", and false
        // otherwise.
        assertEquals(result["resultStatus"] == "9000", result["success"])
        val pm = RuntimeEnvironment.getApplication().packageManager
        // Each listed activity must resolve under the app's package, so the merged manifest has to
        // declare all four.
        for (name in listOf("H5PayActivity", "PayResultActivity", "AlipayResultActivity", "APayEntranceActivity")) {
            assertTrue(name, pm.queryIntentActivities(Intent().setClassName("com.galmero.cattery", "com.alipay.sdk.app.$name"), 0).isNotEmpty())
        }
    }

    @Test
    fun wechatPayNeedsWeChatAndTheEntryActivityRepliesOnce() {
        val args = mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "packageValue" to "Sign=WXPay",
            "nonceStr" to "n", "timeStamp" to "1", "sign" to "s")
        // Dropping only sign gives INVALID_ARGS, so every field of the map is required.
        assertEquals("INVALID_ARGS", call("com.cattery.pay/wechat", "pay", args - "sign").errorCode)
        // With full arguments the call still fails because the app is not installed under
        // Robolectric, yet appId has already been stored.
        assertEquals("WECHAT_NOT_INSTALLED", call("com.cattery.pay/wechat", "pay", args).errorCode)
        assertEquals("wx1", WeChatPlugin.appId)

        var delivered: Map<String, Any>? = null
        WeChatPlugin.pendingResult = { delivered = it }
        // A null errStr and an unset transaction come back as empty strings in the delivered map.
        val resp = PayResp().apply { errCode = -2; errStr = null; openId = "o" }
        val intent = Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity::class.java)
        intent.putExtras(android.os.Bundle().also { resp.toBundle(it) })
        val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get()
        activity.onResp(resp)
        assertEquals(mapOf("errCode" to -2, "errStr" to "", "transaction" to "", "openId" to "o"), delivered)
        // The callback is cleared after one delivery, so a second response has nowhere to go.
        assertNull(WeChatPlugin.pendingResult)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appChannel() {
        assertEquals("cn", call("com.cattery.app/channel", "getChannel").result)
        val update = call("com.cattery.app/channel", "checkPlayUpdate")
        // checkPlayUpdate answers success with a null result, which is neither an error nor
        // not-implemented.
        assertTrue(update.replied && update.result == null && update.errorCode == null)
        assertTrue(call("com.cattery.app/channel", "other").notImplemented)
    }

    @Test
    fun umengPushAfterConsent() {
        // init is refused until agreePrivacy has been called.
        assertEquals("PRIVACY_NOT_AGREED", call("com.cattery.push/umeng", "init", mapOf("appKey" to "k")).errorCode)
        assertEquals(true, call("com.cattery.push/umeng", "agreePrivacy").result)
        // The token that init returns must match what getDeviceToken reports later.
        val token = call("com.cattery.push/umeng", "init", mapOf("appKey" to "k")).result as String
        assertEquals(token, call("com.cattery.push/umeng", "getDeviceToken").result)
        assertEquals(true, call("com.cattery.push/umeng", "addTags", mapOf("tags" to listOf("vip"))).result)
        // An empty tag, like the empty alias below, gives a failure code rather than true.
        assertEquals("ADD_TAGS_FAILED", call("com.cattery.push/umeng", "addTags", mapOf("tags" to listOf(""))).errorCode)
        assertEquals(true, call("com.cattery.push/umeng", "deleteTags", mapOf("tags" to listOf("vip"))).result)
        assertEquals(true, call("com.cattery.push/umeng", "setAlias", mapOf("alias" to "u1", "type" to "uid")).result)
        assertEquals("SET_ALIAS_FAILED", call("com.cattery.push/umeng", "setAlias", mapOf("alias" to "", "type" to "uid")).errorCode)
        assertEquals(true, call("com.cattery.push/umeng", "deleteAlias", mapOf("alias" to "u1", "type" to "uid")).result)
        // Without type, deleteAlias is an argument error.
        assertEquals("INVALID_ARGS", call("com.cattery.push/umeng", "deleteAlias", mapOf("alias" to "u1")).errorCode)
    }

    @Test
    fun notificationClicksReachDartOrWaitForIt() {
        val app = RuntimeEnvironment.getApplication()
        val agent = com.umeng.message.PushAgent.getInstance(app)
        call("com.cattery.push/umeng", "agreePrivacy")
        call("com.cattery.push/umeng", "init", mapOf("appKey" to "k"))
        val msg = com.umeng.message.entity.UMessage(JSONObject("""{"title":"T","text":"B","custom":"c"}"""))
        // The click handler is called directly. After idling, exactly one message must have gone
        // to Dart, with text renamed to body.
        agent.notificationClickHandler.handleMessage(app, msg)
        idle()
        val sent = dart.sent("com.cattery.push/umeng").single()
        assertEquals("onNotificationClicked", sent.method)
        assertEquals(mapOf("title" to "T", "body" to "B", "custom" to "c"), sent.arguments)

        // A vendor tap on a cold start: no plugin yet, so the click waits for takePendingClick.
        val instance = UmengPushPlugin.instance
        // With the instance nulled, the vendor activity finds no live plugin. The instance is put
        // back before Dart asks for the click.
        UmengPushPlugin.instance = null
        val tap = Intent(app, MfrMessageActivity::class.java).putExtra("body", """{"title":"V","text":"W"}""")
        val activity = Robolectric.buildActivity(MfrMessageActivity::class.java, tap).create().get()
        idle()
        // The tap is handed off, so the activity leaves at once; the 3 s timer is only its fallback.
        assertTrue(activity.isFinishing)
        UmengPushPlugin.instance = instance
        assertEquals(mapOf("title" to "V", "body" to "W"), call("com.cattery.push/umeng", "takePendingClick").result)
        // takePendingClick hands the click over once; a second call gets null.
        assertNull(call("com.cattery.push/umeng", "takePendingClick").result)
    }
}
