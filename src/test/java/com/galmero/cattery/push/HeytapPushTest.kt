/*
 * Drives HeytapPushManager under Robolectric against McsStandIn, checking that each request
 * reaches it and each answer comes back to the callback the app stored. install registers the
 * package at a chosen version and routes both service actions to McsStandIn's binders. carry then
 * moves started-service intents in both directions until none are left and idles the main looper.
 * PushManagerHolder and LiquidServiceHolder are process-wide singletons, so reset clears their
 * fields, the lastCalls map and batchSupported before each test; otherwise one test's registration
 * or call timings would carry into the next.
 */
package com.galmero.cattery.push

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import app.mcs.download.LiquidServiceConnection
import app.mcs.download.LiquidServiceHolder
import app.push.mcs.McsMessageService
import app.push.mcs.PushManagerHolder
import app.push.mcs.PushManager
import com.heytap.mcs.McsStandIn
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.heytap.msp.push.callback.IContentServiceStatus
import com.heytap.msp.push.callback.IGetAppNotificationCallBackService
import com.heytap.msp.push.callback.ILiquidTaskQueryCallback
import com.heytap.msp.push.callback.INotificationPermissionCallback
import com.heytap.msp.push.callback.IServiceChannelCallback
import com.heytap.msp.push.callback.ISetAppNotificationCallBackService
import com.heytap.msp.push.mode.MessageStat
import liquid.SeedingRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The Heytap push API against the MCS app stand-in; the test plays the system that carries intents between the apps. */
@RunWith(RobolectricTestRunner::class)
class HeytapPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mcs = McsStandIn()
    private val results = ArrayList<String>()
    /**
     * Every result is stored as a short string, so order and arguments can be compared in one list
     * assertion.
     */
    private val callback = object : ICallBackResultService {
        override fun onRegister(code: Int, id: String?, pkg: String?, mini: String?) { results.add("register $code $id") }
        override fun onUnRegister(code: Int, pkg: String?, mini: String?) { results.add("unregister $code") }
        override fun onSetPushTime(code: Int, time: String?) { results.add("time $code $time") }
        override fun onGetPushStatus(code: Int, status: Int) { results.add("push $code $status") }
        override fun onGetNotificationStatus(code: Int, status: Int) { results.add("notification $code $status") }
        override fun onError(code: Int, message: String?, pkg: String?, mini: String?) { results.add("error $code $message") }
    }

    @Before
    fun reset() {
        val manager = PushManagerHolder.instance
        manager.context = null; manager.registerId = null; manager.appKey = null; manager.appSecret = null
        manager.pushCallback = null; manager.contentServiceStatus = null; manager.setSwitchCallback = null; manager.getSwitchCallback = null
        (PushManager::class.java.getDeclaredField("lastCalls").apply { isAccessible = true }.get(manager) as HashMap<*, *>).clear()
        LiquidServiceHolder.connection.serviceRef.set(null)
        LiquidServiceHolder.connection.switchReceiver = null
        PushManager.batchSupported = null
    }

    /**
     * 52808 is the version the full-feature tests use and the value getPushVersionCode must
     * report. versionGatesKeepOlderMcsAppsOut installs 52807, one lower, to hit the gates.
     */
    private fun install(version: Long = 52808) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = McsStandIn.PACKAGE; longVersionCode = version; versionName = "5.28"
            applicationInfo = ApplicationInfo().apply { packageName = McsStandIn.PACKAGE; metaData = Bundle().apply { putBoolean("supportCallkitDataBind", true) } }
        })
        // Each service gets a component, an intent filter for its action and a bound binder, so
        // both resolution and binding reach McsStandIn's object.
        for ((name, action, binder) in listOf(Triple("SdkService", PushManager.SDK_ACTION, mcs.sdkService),
                Triple("LiquidService", LiquidServiceConnection.LIQUID_ACTION, mcs.liquidService))) {
            val component = ComponentName(McsStandIn.PACKAGE, "com.heytap.mcs.$name")
            pm.addServiceIfNotPresent(component)
            pm.addIntentFilterForService(component, IntentFilter(action))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setPackage(McsStandIn.PACKAGE), component, binder)
        }
    }

    /** Carries started services: SDK requests to the MCS app, its results to McsMessageService. */
    private fun carry() {
        // The loop runs until the queue is empty because handling one request starts another
        // service, its result, and that also has to be delivered.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents addressed to the MCS package are requests. Any other intent is a result,
            // delivered by creating McsMessageService and calling onStartCommand with start id 1.
            if (intent.`package` == McsStandIn.PACKAGE) mcs.handleRequest(app, intent)
            else Robolectric.buildService(McsMessageService::class.java, intent).create().startCommand(0, 1)
        }
        // The looper is idled only after the queue is drained, so callbacks posted while handling
        // results run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registerAndTheCommandsComeBackToTheStoredCallbacks() {
        install()
        HeytapPushManager.init(app, false)
        HeytapPushManager.register(app, "key", "secret", callback)
        // Registration is asynchronous: the callback sees nothing until carry has moved the
        // request and its result.
        carry()
        val id = HeytapPushManager.getRegisterID()
        assertEquals(listOf("register 0 $id"), results)
        // The id the SDK reports is the one McsStandIn stored for this package.
        assertEquals(id, mcs.app(app.packageName).registerId)
        HeytapPushManager.getPushStatus()
        HeytapPushManager.pausePush()
        HeytapPushManager.getPushStatus()
        // Week days are sent as each day followed by '&', so [1, 3] becomes "1&3&"; the window
        // runs from 8:30 to 22:45.
        HeytapPushManager.setPushTime(listOf(1, 3), 8, 30, 22, 45)
        HeytapPushManager.getNotificationStatus()
        carry()
        // The two status replies read 0 then 1, so pausePush changed the state between them, and
        // the results arrive in call order after the register entry.
        assertEquals(listOf("push 0 0", "push 0 1", "time 0 {\"weekDays\":\"1&3&\",\"startHour\":8,\"startMin\":30,\"endHour\":22,\"endMin\":45}", "notification 0 0"), results.drop(1))
        // A start of 9:30 after an end of 8:45 throws at the call itself, before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { HeytapPushManager.setPushTime(listOf(1), 9, 30, 8, 45) }
        // 8:45 to 22:30 is accepted even though the start minute is larger, so the minutes are not
        // compared on their own.
        HeytapPushManager.setPushTime(listOf(1), 8, 45, 22, 30)

        val switches = ArrayList<String>()
        // Set and get are carried separately, so the get answers after the disable has been
        // applied and reports 0.
        HeytapPushManager.disableAppNotificationSwitch(ISetAppNotificationCallBackService { switches.add("set $it") })
        carry()
        HeytapPushManager.getAppNotificationSwitch(IGetAppNotificationCallBackService { code, on -> switches.add("get $code $on") })
        carry()
        assertEquals(listOf("set 0", "get 0 0"), switches)
        assertEquals(52808, HeytapPushManager.getPushVersionCode())
        // The SDK version name differs from the installed versionName "5.28", so it is not read
        // from the MCS package.
        assertEquals("4.3.1", HeytapPushManager.getSDKVersionName())

        HeytapPushManager.statisticMessage(app, MessageStat("m1", "click", 5L))
        carry()
        // single() also checks that one statisticMessage call delivers exactly one record.
        assertTrue(mcs.app(app.packageName).stats.single().contains("\"messageID\":\"m1\""))
        HeytapPushManager.unRegister()
        carry()
        assertEquals("unregister 0", results.last())
    }

    @Test
    fun withoutTheMcsAppEveryCallReportsUnsupported() {
        // Nothing is installed in this test.
        assertFalse(HeytapPushManager.isSupportPush(app))
        HeytapPushManager.register(app, "key", "secret", callback)
        HeytapPushManager.setPushCallback(callback)
        HeytapPushManager.getPushStatus()
        HeytapPushManager.setPushTime(listOf(1), 8, 0, 9, 0)
        // Four calls give only three entries, because setPushCallback reports nothing. register
        // gets code -2 with a null id, and setPushTime gets the message asking for register first.
        assertEquals(listOf("register -2 null", "push -2 0", "time -2 please call the register first!"), results)
        assertFalse(HeytapPushManager.isSupportLiquid(app))
        // The push version code is 0 when the package is missing.
        assertEquals(0, HeytapPushManager.getPushVersionCode())
    }

    @Test
    fun permissionPagesAnswerOnceAndGuardTwoSeconds() {
        install()
        HeytapPushManager.init(app, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = ArrayList<String>()
        // The guard counts from boot, and Robolectric's clock starts at 0.1 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val permission = object : INotificationPermissionCallback {
            override fun onSuccess() { answers.add("granted") }
            override fun onFail(code: Int, message: String?) { answers.add("failed $code") }
        }
        // The first request opens the page for result with the caller's request code, 7.
        HeytapPushManager.requestNotificationAdvance(activity, permission, 7)
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.heytap.mcs.action.NOTIFICATION_ADVANCE", page.intent.action)
        assertEquals(7, page.requestCode)
        HeytapPushManager.requestNotificationAdvance(activity, permission, 7)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        HeytapPushManager.requestNotificationAdvance(activity, permission, 7)
        mcs.answerPermissionPage(page.intent, false)
        mcs.answerPermissionPage(page.intent, true)
        // The two repeats come at 0 s and 1.5 s, inside the two-second guard, and the page is
        // answered twice. No "granted" appears even though the second answer grants, so the three
        // failures are all that is delivered.
        assertEquals(listOf("failed 2004", "failed 2003", "failed 3001"), answers)

        // A null activity fails straight away with 2000.
        HeytapPushManager.requestNotificationAdvance(null, permission, 7)
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Three more seconds move past the guard left by the earlier requests.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // With POST_NOTIFICATIONS already granted, this request answers 2002.
        HeytapPushManager.requestNotificationAdvance(activity, permission, 7)
        assertEquals(listOf("failed 2000", "failed 2002"), answers.drop(3))
    }

    @Test
    fun liquidQueriesGoThroughTheBoundServiceAndServiceChannelsThroughTheEventBinder() {
        install()
        HeytapPushManager.init(app, false)
        assertTrue(HeytapPushManager.isSupportLiquid(app))
        val statuses = ArrayList<String>()
        HeytapPushManager.queryContentServiceStatus(app, IContentServiceStatus { code, message -> statuses.add("$code $message") })
        carry()
        // McsStandIn answers 3003 with the disabled-permission message.
        assertEquals(listOf("3003 Content service permission is disabled"), statuses)

        // The task goes straight into McsStandIn's per-app state. queryLiquidTask uses the bound
        // LiquidService, not intents, so only the looper is idled here and carry is not called.
        mcs.app(app.packageName).tasks.add(Bundle().apply { putString("task", "t1") })
        var tasks: List<*>? = null
        HeytapPushManager.queryLiquidTask(app, object : ILiquidTaskQueryCallback {
            override fun onSuccess(list: java.util.ArrayList<*>?) { tasks = list }
            override fun onFailure(code: Int) { tasks = listOf(code) }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("t1", (tasks!!.single() as Bundle).getString("task"))
        var auth = -9
        // No carry or idle runs before the assertion, so queryPackageAuthDetail calls back before
        // it returns.
        HeytapPushManager.queryPackageAuthDetail(app, "com.other", { auth = it })
        assertEquals(1, auth)

        val seeded = HashMap<String, Int>()
        // There are 202 requests. k1 has an ftp URL and gets 1, k0 gets 0, and k200 and k201, past
        // index 199, get -2. The size check shows that every request is answered, and all before
        // the call returns.
        val requests = (0 until 202).map { SeedingRequest("k$it", if (it == 1) "ftp://x" else "https://cdn/$it", { key, code -> seeded[key] = code }) }
        HeytapPushManager.requestDownloadSeedingList(ArrayList(requests))
        assertEquals(mapOf("k0" to 0, "k1" to 1, "k200" to -2, "k201" to -2), seeded.filterKeys { it in setOf("k0", "k1", "k200", "k201") })
        assertEquals(202, seeded.size)

        val channel = ArrayList<String>()
        val listener = IServiceChannelCallback { code, message -> channel.add("$code $message") }
        HeytapPushManager.subscribeServiceChannel(app, "news", listener)
        carry()
        HeytapPushManager.subscribeServiceChannel(app, "news", listener)
        HeytapPushManager.subscribeServiceChannel(app, "", listener)
        // Only the first subscribe needs carry. The immediate repeat gets 40001 and an empty
        // channel id gets 41, both without carry.
        assertEquals(listOf("0 subscribed news", "40001 api call too frequently", "41 channelId is empty"), channel)
        // isSupportCallkit is false even though install set the supportCallkitDataBind metadata to
        // true.
        assertFalse(HeytapPushManager.isSupportCallkit(app))
    }

    @Test
    fun versionGatesKeepOlderMcsAppsOut() {
        // One below the default version, so the liquid calls must refuse it.
        install(52807)
        HeytapPushManager.init(app, false)
        val statuses = ArrayList<String>()
        HeytapPushManager.queryContentServiceStatus(app, IContentServiceStatus { code, message -> statuses.add("$code $message") })
        var auth = -9
        HeytapPushManager.queryPackageAuthDetail(app, "com.other", { auth = it })
        assertEquals(listOf("3000 MCS does not support liquid"), statuses)
        assertEquals(-2, auth)
        val seeded = HashMap<String, Int>()
        HeytapPushManager.requestDownloadSeedingList(arrayListOf(SeedingRequest("k", "https://cdn/k", { key, code -> seeded[key] = code })))
        // Seeding answers -2 for each request, the same code that requests past the batch limit
        // get.
        assertEquals(mapOf("k" to -2), seeded)
        // No register was made in this test, so there is no id.
        assertNull(HeytapPushManager.getRegisterID())
    }
}
