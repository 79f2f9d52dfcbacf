/*
 * Tests the "com.cattery.widget/sync" method channel by sending calls through a FlutterEngine's
 * DartExecutor with WidgetSyncPlugin added, then checking each reply and what lands in
 * SharedPreferences and WorkManager. Every test starts from reset singletons and a WorkManager set
 * up by TestWork.init, then builds a new engine. The call helper settles pending work before it
 * checks that a reply arrived, so assertions see finished writes. Malformed arguments are expected
 * to come back as INVALID_ARGS error replies, not as exceptions.
 */
package com.galmero.cattery.widgets

import app.widget.WidgetSyncPlugin
import com.galmero.cattery.TestWork
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.manager
import com.galmero.cattery.WidgetTesting.prefs
import com.galmero.cattery.WidgetTesting.settle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The channel as MainActivity registers it, called as the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class WidgetSyncChannelTest {
    private lateinit var dart: DartExecutor

    /**
     * Sends one call, runs settle() so queued handlers and writes can finish, and fails unless
     * some reply came back. That reply can be a result, an error or not-implemented, as the
     * unknown-method check relies on.
     */
    private fun call(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call("com.cattery.widget/sync", method, args)
        settle()
        assertTrue(reply.replied)
        return reply
    }

    /**
     * A rejected call must end in an error reply carrying this code rather than in a thrown
     * exception.
     */
    private fun assertInvalid(reply: DartExecutor.Reply) = assertEquals("INVALID_ARGS", reply.errorCode)

    @Before
    fun setUp() {
        // Singletons are reset before init so that no state carries over from an earlier test.
        TestWork.resetSingletons()
        TestWork.init(app)
        val engine = FlutterEngine(app)
        engine.plugins.add(WidgetSyncPlugin())
        dart = engine.dartExecutor
    }

    @Test
    fun pinning() {
        // Whether pinning is supported follows the shadow AppWidgetManager. With support on, a
        // request that names a kind replies true and one without a kind is INVALID_ARGS. With
        // support off, the same request replies false rather than an error.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call("isPinSupported").result)
        assertEquals(true, call("requestPinWidget", mapOf("kind" to "weight")).result)
        assertInvalid(call("requestPinWidget", emptyMap<String, Any>()))
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        assertEquals(false, call("requestPinWidget", mapOf("kind" to "weight")).result)
    }

    @Test
    fun syncDataStoresJsonAndRedraws() {
        // The map payload is stored as compact JSON text, keys in the order given, and the null
        // inside the list is kept as JSON null.
        val reply = call("syncData", mapOf("key" to "widget_finance", "data" to mapOf("income" to 10, "tags" to listOf("a", null))))
        assertEquals(true, reply.result)
        assertEquals("""{"income":10,"tags":["a",null]}""", prefs.getString("widget_finance", null))
        // A plain string payload is stored as the string itself, not as quoted JSON.
        call("syncData", mapOf("key" to "widget_locale", "data" to "en"))
        assertEquals("en", prefs.getString("widget_locale", null))
        // A list as data and a call with no key are both expected to be rejected.
        assertInvalid(call("syncData", mapOf("key" to "widget_finance", "data" to listOf(1))))
        assertInvalid(call("syncData", mapOf("data" to "x")))
        assertEquals(true, call("reloadWidgets").result)
        assertEquals(true, call("reloadAllWidgets").result)
    }

    @Test
    fun syncAuthInfoKeepsTokenAndSchedulesRefresh() {
        // Besides storing the token and base URL, the call stamps auth_synced_at with a positive
        // time. It also leaves exactly one unique work each for refresh and rollover.
        assertEquals(true, call("syncAuthInfo", mapOf("token" to "tok", "baseUrl" to "http://127.0.0.1:1")).result)
        assertEquals("tok", prefs.getString("auth_token", null))
        assertEquals("http://127.0.0.1:1", prefs.getString("api_base_url", null))
        assertTrue(prefs.getLong("auth_synced_at", 0) > 0)
        val work = androidx.work.WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("cattery_widget_refresh").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("cattery_widget_rollover").get().size)
        // Without baseUrl the call is rejected.
        assertInvalid(call("syncAuthInfo", mapOf("token" to "tok")))
    }

    @Test
    fun laborStateRoundTrip() {
        // motherName alone is not enough, because startLabor needs planId.
        assertInvalid(call("startLabor", mapOf("motherName" to "Luna")))
        @Suppress("UNCHECKED_CAST")
        val started = call("startLabor", mapOf("planId" to "p1", "motherName" to "Luna")).result as Map<String, Any?>
        // A new labor starts active with zero kittens, and each kittenBorn adds one. getLaborState
        // then returns the same map that kittenBorn last returned.
        assertEquals(true, started["active"])
        assertEquals(0, started["kittenCount"])
        @Suppress("UNCHECKED_CAST")
        val born = call("kittenBorn").result as Map<String, Any?>
        assertEquals(1, born["kittenCount"])
        assertEquals(born, call("getLaborState").result)
        @Suppress("UNCHECKED_CAST")
        val ended = call("endLabor").result as Map<String, Any?>
        // Ending keeps the count and records endedAtMs. A kittenBorn after the end still replies
        // with count 1, so the count does not grow once labor is over, and the stored state stays
        // inactive.
        assertEquals(false, ended["active"])
        assertTrue((ended["endedAtMs"] as Long) > 0)
        @Suppress("UNCHECKED_CAST")
        assertEquals(1, (call("kittenBorn").result as Map<String, Any?>)["kittenCount"])
        assertFalse(JSONObject(prefs.getString("widget_labor_state", null)!!).getBoolean("active"))
    }

    @Test
    fun otherMethods() {
        // copyPeekImage is expected to reply with an empty string here, and an unknown method name
        // gets a not-implemented reply.
        assertEquals("", call("copyPeekImage").result)
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
