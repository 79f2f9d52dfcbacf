/*
 * Calls assorted library classes as a caller would and checks what they produce. Covered are the
 * media permission handler under three storage models, an HTTP bucket fetch against a local server
 * with per-host stats, and event reporters writing SparseArray payloads. Also covered are
 * placeholder resolution against JSON, database-operation replies routed to a batch list or a
 * channel reply, the preferences channel writing into DataStore, and small helpers. Shadow
 * permission grants persist within a test, and HostStats and ApiLevelCompat hold static state.
 */
package com.galmero.cattery.library

import android.app.Activity
import android.os.Looper
import android.util.SparseArray
import text.TextHelper
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import app.permission.MediaPermissionHandler
import app.permission.core.BasePermissionHandler
import app.permission.listener.PermissionListener
import app.permission.result.PermissionResult
import app.permission.util.Background
import app.random.ApiLevelCompat
import bucket.fetch.ConfigHandler
import com.galmero.cattery.MainActivity
import com.lorradex.analytics.AdEvents
import com.lorradex.analytics.PageViewEvents
import com.lorradex.analytics.SessionEvents
import com.lorradex.template.PlaceholderResolver
import com.sun.net.httpserver.HttpServer
import flutter.channel.ChannelMethodCall
import flutter.channel.MapMethodCall
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.DefaultPlatformRandom
import push.HostStats
import java.io.IOException
import java.net.InetSocketAddress

/** The library classes nothing in the repo calls yet, each called as its caller would. */
@RunWith(RobolectricTestRunner::class)
class LibraryClassesTest {
    /**
     * A getter, so each use fetches the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val images = "android.permission.READ_MEDIA_IMAGES"
    private val video = "android.permission.READ_MEDIA_VIDEO"
    private val audio = "android.permission.READ_MEDIA_AUDIO"
    private val location = "android.permission.ACCESS_MEDIA_LOCATION"
    private val readStorage = "android.permission.READ_EXTERNAL_STORAGE"

    /**
     * Keeps the lists from the last callback; onDenied overwrites granted as well.
     */
    private class Outcome : PermissionListener {
        var granted: List<String>? = null
        var denied: List<String>? = null
        override fun onGranted(permissions: List<String>) { granted = permissions }
        override fun onDenied(denied: List<String>, granted: List<String>) { this.denied = denied; this.granted = granted }
    }

    @Test
    fun mediaPermissionsRequestWhatIsMissingAndReportTheOutcome() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcome = Outcome()
        val background = Background(activity, outcome)
        val handler = MediaPermissionHandler(33)
        shadowOf(app).grantPermissions(images)
        // As these tests use the mask, bit 1 is images, 2 is video and 4 is audio, so 1 or 4 asks
        // for images and audio; false leaves media location out.
        handler.requestPermissions(background, activity, 1 or 4, false)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(images, audio), asked.requestedPermissions.toList())
        // Request code 3001 ties the result back to this request.
        assertEquals(3001, asked.requestCode)
        // A result with a different request code is not handled, and the call returns false.
        assertFalse(background.onRequestPermissionsResult(3002, asked.requestedPermissions, intArrayOf(0, 0)))
        // Result 0 means granted and -1 means denied, so audio is denied and images granted.
        assertTrue(background.onRequestPermissionsResult(3001, asked.requestedPermissions, intArrayOf(0, -1)))
        assertEquals(listOf(audio), outcome.denied)
        assertEquals(listOf(images), outcome.granted)
        val cancelled = Outcome().also { background.listener = it }
        // Empty arrays, as when a request is cancelled, report an empty denied list to the current
        // listener.
        assertTrue(background.onRequestPermissionsResult(3001, emptyArray(), IntArray(0)))
        assertEquals(emptyList<String>(), cancelled.denied)

        shadowOf(app).grantPermissions(audio)
        val direct = Outcome()
        handler.requestPermissions(Background(activity, direct), activity, 1 or 4, false)
        // With everything granted, the listener hears onGranted at once.
        assertEquals(listOf(images, audio), direct.granted)
    }

    @Test
    fun eachStorageModelChecksItsOwnPermissions() {
        assertTrue(listOf(images, audio, location).all { BasePermissionHandler.isPermissionDeclared(app, it) })
        val granular = MediaPermissionHandler(33)
        shadowOf(app).grantPermissions(images)
        // Model 33 checks each media permission: images alone authorizes mask 1, adding video or
        // asking for audio is denied, and an empty mask is authorized.
        assertEquals(PermissionResult.Authorized, granular.getPermissionState(app, 1))
        assertEquals(PermissionResult.Denied, granular.getPermissionState(app, 1 or 2))
        assertEquals(PermissionResult.Denied, granular.getPermissionState(app, 4))
        assertEquals(PermissionResult.Authorized, granular.getPermissionState(app, 0))

        val legacy = MediaPermissionHandler(0)
        // Model 0 relies on READ_EXTERNAL_STORAGE, which is not yet granted.
        assertEquals(PermissionResult.Denied, legacy.getPermissionState(app, 1))
        shadowOf(app).grantPermissions(readStorage)
        // WRITE_EXTERNAL_STORAGE is declared only up to SDK 28, so here read access alone is enough.
        assertEquals(PermissionResult.Authorized, legacy.getPermissionState(app, 1))
        // Legacy storage reports location access even though ACCESS_MEDIA_LOCATION was never
        // granted.
        assertTrue(legacy.hasMediaLocationAccess(app))

        val scoped = MediaPermissionHandler(1)
        // Model 1 authorizes the full mask 7 with read storage granted above, but lacks location
        // access.
        assertEquals(PermissionResult.Authorized, scoped.getPermissionState(app, 7))
        assertFalse(scoped.hasMediaLocationAccess(app))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        scoped.requestPermissions(Background(activity, Outcome()), activity, 1, true)
        // The true flag adds ACCESS_MEDIA_LOCATION to the request.
        assertEquals(listOf(readStorage, location), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun fetchBucketGetsTheHostListAndRecordsTheHostStats() {
        val queries = ArrayList<String>()
        var status = 200
        // Port 0 lets the system pick a free port; status is read on every request, so the second
        // call can fail.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/bucket") { ex ->
            queries.add(ex.requestURI.rawQuery)
            val body = "hosts:a,b".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val host = "127.0.0.1:${server.address.port}"
            assertEquals("hosts:a,b", ConfigHandler.fetchBucket("http://$host/bucket"))
            val query = queries.single().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            // The query carries exactly these four keys.
            assertEquals(setOf("sdkver", "osver", "os", "mi"), query.keys)
            // osver is asserted as 35, which ties the test to the SDK level it runs on.
            assertEquals("35", query["osver"])
            // Stats are keyed by host and port.
            assertEquals(1, HostStats.get(host)!!.successes)

            status = 503
            // A 503 surfaces as an IOException, which is counted as a failure and stored as the
            // same instance.
            val error = assertThrows(IOException::class.java) { ConfigHandler.fetchBucket("http://$host/bucket") }
            assertEquals(1, HostStats.get(host)!!.failures)
            assertSame(error, HostStats.get(host)!!.lastError)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun eventsReachTheirHandlerWithTheirCodes() {
        val seen = ArrayList<SparseArray<Any>>()
        // Collects every payload; the handler returns null.
        val handler = java.util.function.Function<SparseArray<Any>, Any?> { seen.add(it); null }
        val ads = AdEvents(handler)
        ads.reportAdShow(2, 7, "banner", "home")
        ads.reportAdLoad()
        ads.reportAdReward("video", "shop")
        PageViewEvents(handler).reportPageView(5, mapOf("from" to "home"))
        SessionEvents(handler).reportSessionStart()
        // Key -99999987 holds each event's code, in call order.
        assertEquals(listOf(221103, 221101, 221106, 100101, 223101), seen.map { it[-99999987] })
        // Key -99999985 holds Void::class.java in every payload.
        assertTrue(seen.all { it[-99999985] == Void::class.java })
        // adShow's two ints come back as Long at keys 0 and 1, followed by the two strings.
        assertEquals(listOf(2L, 7L, "banner", "home"), (0..3).map { seen[0][it] })
        assertEquals(listOf("video", "shop"), (0..1).map { seen[2][it] })
        // The page-view number stays an Int.
        assertEquals(5, seen[3][0])
        // Without a handler the events are dropped.
        AdEvents(null).reportAdClick(1, 2, "banner", "home")
        SessionEvents(null).reportSessionStart()
    }

    @Test
    fun placeholdersResolveToStringValuesAndOtherwiseStayAsTheyAre() {
        val data = JSONObject("""{"name":"Mimi","age":3}""")
        // Only a key whose value is a string is replaced; the number, a missing key and an empty
        // name all stay literal, and plain text is returned as it is.
        assertEquals("Mimi", PlaceholderResolver.resolve("\${name}", data))
        assertEquals("\${age}", PlaceholderResolver.resolve("\${age}", data))
        assertEquals("\${owner}", PlaceholderResolver.resolve("\${owner}", data))
        assertEquals("\${}", PlaceholderResolver.resolve("\${}", data))
        assertEquals("name", PlaceholderResolver.resolve("name", data))
        // With no data, the input comes back unchanged.
        assertEquals("\${name}", PlaceholderResolver.resolve("\${name}", null))
    }

    @Test
    fun operationsBufferTheirRepliesOrSendThemToTheChannel() {
        val batch = ArrayList<Any?>()
        val insert = MapMethodCall(mapOf("method" to "insert", "transactionId" to null), false)
        assertEquals("insert", insert.method)
        // A transactionId key counts even when its value is null.
        assertTrue(insert.hasTransactionId())
        insert.operationResult.success(5)
        // appendResult adds a map holding the result.
        insert.appendResult(batch)
        val query = MapMethodCall(mapOf("method" to "query"), false)
        assertFalse(query.hasTransactionId())
        query.operationResult.error("no such table", hashMapOf("sql" to "select 1"))
        // Errors are added with code sqlite_error, plus the message and data.
        query.appendError(batch)
        val silent = MapMethodCall(mapOf("method" to "execute"), true)
        silent.operationResult.success(1)
        // With the second argument true, appendResult adds nothing, so the batch holds two
        // entries.
        silent.appendResult(batch)
        assertEquals(listOf(mapOf("result" to 5),
            mapOf("error" to mapOf("code" to "sqlite_error", "message" to "no such table", "data" to mapOf("sql" to "select 1")))), batch)

        val reply = DartExecutor.Reply()
        // noResult is read from the call's arguments.
        val live = ChannelMethodCall(MethodCall("update", mapOf("noResult" to true, "sql" to "x")), reply)
        assertEquals("x", live.getArgument("sql"))
        assertTrue(live.noResult)
        live.operationResult.error("locked", null)
        // Errors still reach the channel reply, coded sqlite_error, even with noResult set.
        assertEquals("sqlite_error", reply.errorCode)
        assertEquals("locked", reply.errorMessage)
    }

    @Test
    fun sharedPreferencesChannelWritesDoublesAndIntsToTheDataStore() {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        // Polls up to 100 times, 20 ms apart, idling the main looper until the reply comes; that
        // is about 2 s at most.
        fun call(method: String, args: Any?): DartExecutor.Reply = dart.call("com.cattery.prefs/store", method, args).also { reply ->
            repeat(100) { if (!reply.replied) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        }
        assertEquals(true, call("setDouble", mapOf("key" to "weight", "value" to 4.5)).result)
        assertEquals(true, call("setInt", mapOf("key" to "litters", "value" to 3)).result)
        // Reads DataStore directly to see what the channel wrote.
        val stored = runBlocking { app.sharedPreferencesDataStore.data.first() }
        assertEquals(4.5, stored[doublePreferencesKey("weight")])
        // setInt stores a Long.
        assertEquals(3L, stored[longPreferencesKey("litters")])
        // A missing value gives INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("setInt", mapOf("key" to "litters")).errorCode)
        // setString is not handled on this channel.
        assertTrue(call("setString", mapOf("key" to "name", "value" to "Mimi")).notImplemented)
    }

    @Test
    fun smallHelpers() {
        assertTrue(ApiLevelCompat.instance is DefaultPlatformRandom)
        assertTrue(ApiLevelCompat.instance.nextInt(10) in 0..9)
        assertEquals(217, TextHelper.intHashProduct(3, 4, 31))
        // cutEnds drops one character from each end.
        assertEquals("abc", TextHelper.cutEnds(1, 1, "[abc]"))
        val counts = HashMap<String, Int>()
        TextHelper.putTwo(1, counts, "up", 2, "down")
        // putTwo stores each key with its number and nothing else.
        assertEquals(mapOf("up" to 1, "down" to 2), counts)
        assertNull(counts["left"])
    }
}
