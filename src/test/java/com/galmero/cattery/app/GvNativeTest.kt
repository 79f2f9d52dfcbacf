/*
 * Exercises the gv_native plugin's engine and jobs channels without running media encoding. A new
 * FlutterEngine per test gets every generated plugin, and the test sends calls through its
 * DartExecutor and listens on the job event channel. Robolectric shadows supply media tracks, the
 * codec list, connectivity, file system stats and a content provider. TaskScheduler's static queue
 * is shared by all tests, so it is reset under its lock after each one. Calls poll until answered,
 * because many handlers reply from worker threads.
 */
package com.galmero.cattery.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.galmero.gv_native.GvNativePlugin
import com.galmero.gv_native.engine.TaskScheduler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import org.junit.After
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** gv_native without the media pipeline, through GeneratedPluginRegistrant with the messenger as the Dart side. */
@RunWith(RobolectricTestRunner::class)
class GvNativeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor
    private lateinit var plugin: GvNativePlugin

    @Before
    fun setUp() {
        // Each test builds its own engine, so plugin instances do not carry over; only
        // TaskScheduler's statics do, which is why tearDown exists.
        val engine = FlutterEngine(app)
        GeneratedPluginRegistrant.registerWith(engine)
        // The plugin instance is kept so the progress test can reach its jobPlugin directly.
        plugin = engine.plugins.get(GvNativePlugin::class.java) as GvNativePlugin
        dart = engine.dartExecutor
    }

    @After
    fun tearDown() = synchronized(TaskScheduler.lock) {
        TaskScheduler.tasks.clear()
        TaskScheduler.enabled = true
        TaskScheduler.exportingId = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls a method and waits for an answer that may come from a worker thread. */
    private fun call(channel: String, method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call(channel, method, args)
        // Up to 200 rounds of 20 ms, about 4 s, draining the main looper each time so posted
        // replies land. The assert names the method that never answered.
        repeat(200) { if (!reply.replied) { Thread.sleep(20); idle() } }
        assertTrue("$method answered", reply.replied)
        return reply
    }

    private fun engine(method: String, args: Any? = null) = call("gv_native/engine", method, args)
    private fun jobs(method: String, args: Any? = null) = call("gv_native/jobs", method, args)

    @Test
    fun probeReadsTheTracks() {
        // The file only has to exist; its tracks come from ShadowMediaExtractor, keyed by this
        // path.
        val path = File(app.cacheDir, "clip.mp4").also { it.writeBytes(ByteArray(16)) }.path
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720).apply {
            setLong(MediaFormat.KEY_DURATION, 2_000_000L)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, ByteArray(64))
        @Suppress("UNCHECKED_CAST")
        val out = engine("probe", mapOf("paths" to listOf(path, "/missing.mp4"))).result as List<Map<String, Any?>>
        // Width and height come back as doubles. ms is the 2_000_000 µs duration divided by 1000,
        // and the AVC mime maps to "h264". audio is false because only a video track was added.
        assertEquals(listOf(1280.0, 720.0, 2000, 30.0, "h264", false), listOf(out[0]["w"], out[0]["h"], out[0]["ms"], out[0]["fps"], out[0]["codec"], out[0]["audio"]))
        // A path that cannot be read still gets an entry, in input order, marked error with code
        // ASSET; the message text is not pinned.
        assertEquals(mapOf("path" to "/missing.mp4", "error" to true, "code" to "ASSET"), out[1] - "message")
    }

    @Test
    fun encoderSupportAndCapabilities() {
        // Registers the only encoder: AVC with surface input and a 1920x1080 format, at High
        // profile, level 4.2.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(true)
                .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(android.media.MediaCodecInfo.CodecProfileLevel().apply {
                    profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel42
                })).build())
            .build())
        @Suppress("UNCHECKED_CAST")
        val modes = engine("canEncode", mapOf("modes" to listOf(
            mapOf("codec" to "h264", "w" to 1080, "h" to 1920),
            mapOf("codec" to "hevc", "w" to 1920, "h" to 1080),
            mapOf("codec" to "h264", "w" to 8192, "h" to 8192)))).result as List<Map<String, Any?>>
        // The first mode passes even though its sides are swapped against the registered format.
        // hevc fails with reason "codec" because it has no encoder, and 8192x8192 fails with
        // reason "size".
        assertEquals(listOf(true, false, false), modes.map { it["ok"] })
        assertEquals(listOf(null, "codec", "size"), modes.map { it["reason"] })
        @Suppress("UNCHECKED_CAST")
        val caps = engine("capabilities").result as Map<String, Any?>
        assertEquals("c2.test.avc.encoder", (caps["h264"] as Map<String, Any?>)["encoder"])
        // capabilities names an encoder per codec and has no hevc entry when none is registered.
        assertNull(caps["hevc"])
    }

    @Test
    fun networkAndStorage() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Cellular with internet but without NET_CAPABILITY_NOT_METERED, which the plugin reports
        // as connected, cellular and metered.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(mapOf("connected" to true, "type" to "cellular", "metered" to true), engine("network").result)
        // The arguments are total, free and available blocks. freeBytes is 300 × 4096, so it
        // follows the available count rather than the free one, at the shadow's 4096-byte block
        // size.
        ShadowStatFs.registerStats(app.filesDir, 1000, 400, 300)
        @Suppress("UNCHECKED_CAST")
        val storage = engine("storage").result as Map<String, Any?>
        assertEquals(300L * 4096, storage["freeBytes"])
        assertEquals(1000L * 4096, storage["totalBytes"])
    }

    @Test
    fun mediaResolveReadsTheGallery() {
        Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        @Suppress("UNCHECKED_CAST")
        val out = jobs("media.resolve", mapOf("assetIds" to listOf("7", "8", "x", "5"))).result as List<Map<String, Any?>>
        assertEquals(mapOf("id" to "7", "url" to "content://media/external/video/media/7", "kind" to "file", "bytes" to 1234L, "durationMs" to 5000L), out[0])
        assertEquals(mapOf("id" to "8", "url" to "content://media/external/images/media/8", "kind" to "file", "bytes" to 99L), out[1])
        assertEquals(listOf("missing", "missing"), listOf(out[2]["kind"], out[3]["kind"]))
        // The SecurityException for id 9 turns the whole call into a PERMISSION error.
        assertEquals("PERMISSION", jobs("media.resolve", mapOf("assetIds" to listOf("9"))).errorCode)
    }

    @Test
    fun queuedJobsCanBeReprioritizedAndCancelled() {
        val events = dart.listen("gv_native/job_events", null)
        // With the scheduler disabled, the prepared job stays queued, so it can be changed and
        // cancelled before it runs.
        synchronized(TaskScheduler.lock) { TaskScheduler.enabled = false }
        assertNull(jobs("jobs.prepare", mapOf("id" to "w1", "kind" to "waveform", "src" to "file:///a.m4a", "end" to 1000)).result)
        jobs("jobs.reprioritize", mapOf("id" to "w1", "priority" to 5))
        // The requested priority 5 is stored as 2.
        assertEquals(2, TaskScheduler.tasks["w1"]!!.priority)
        assertNull(jobs("jobs.cancel", mapOf("id" to "w1")).result)
        repeat(100) { if (events.isEmpty()) { Thread.sleep(20); idle() } }
        // Cancelling a queued job still sends a job.error with code CANCELLED, and the job leaves
        // the queue.
        assertEquals(mapOf("type" to "job.error", "id" to "w1", "code" to "CANCELLED", "message" to "任务取消了"), events.single())
        assertTrue(TaskScheduler.tasks.isEmpty())
    }

    @Test
    fun progressEventsAreThrottledThenTheJobIsDone() {
        val events = dart.listen("gv_native/job_events", null)
        val reply = DartExecutor.Reply()
        // Calls submitJob directly. The block reports three fractions and returns the map that
        // job.done carries as its result.
        plugin.jobPlugin!!.submitJob("p1", null, 1, reply, { n ->
            n.report(0.2); n.report(0.3); n.report(1.5)
            mapOf("peaks" to listOf(1))
        })
        repeat(100) { if (events.size < 3) { Thread.sleep(20); idle() } }
        // The throttle drops 0.3, and 1.5 is clamped to 1.0. That gives two progress events and
        // then done, three in all, which is the count the wait above looks for.
        assertEquals(listOf(0.2, 1.0), events.filter { (it as Map<*, *>)["type"] == "job.progress" }.map { (it as Map<*, *>)["p"] })
        assertEquals(mapOf("type" to "job.done", "id" to "p1", "result" to mapOf("peaks" to listOf(1))), events.last())
    }

    @Test
    fun argumentErrors() {
        // export needs a plan that parses as a JSON object; a missing plan or an array gives PLAN.
        assertEquals("PLAN", engine("export", mapOf("id" to "e")).errorCode)
        assertEquals("PLAN", engine("export", mapOf("id" to "e", "plan" to "[1]")).errorCode)
        // Cancelling an unknown export, cancelling an unstarted recording and disposing an unknown
        // player all reply null instead of an error.
        assertNull(engine("cancel", mapOf("id" to "none")).result)
        assertEquals("PLAN", engine("recorder.start", mapOf("out" to "/a.m4a")).errorCode)
        assertEquals("PLAN", engine("recorder.start", mapOf("id" to "r")).errorCode)
        // Stopping a recorder that was never started is a PLAYER error, and so is every other
        // player method on an unknown id.
        assertEquals("PLAYER", engine("recorder.stop", mapOf("id" to "r")).errorCode)
        assertNull(engine("recorder.cancel", mapOf("id" to "r")).result)
        assertNull(engine("player.dispose", mapOf("id" to 3)).result)
        for (m in listOf("player.load", "player.play", "player.pause", "player.seek", "player.update", "player.snapshot",
                "player.hidden", "player.patch", "player.audio", "player.suspend", "player.stats")) {
            assertEquals(m, "PLAYER", engine(m, mapOf("id" to 3)).errorCode)
        }
        assertTrue(engine("nothing").notImplemented)

        // jobs.prepare wants id, kind and src, and speech also needs end. A src with the ph:
        // scheme fails as ASSET.
        assertEquals("PLAN", jobs("jobs.prepare", mapOf("kind" to "speech")).errorCode)
        assertEquals("PLAN", jobs("jobs.prepare", mapOf("id" to "j")).errorCode)
        assertEquals("PLAN", jobs("jobs.prepare", mapOf("id" to "j", "kind" to "speech")).errorCode)
        assertEquals("ASSET", jobs("jobs.prepare", mapOf("id" to "j", "kind" to "speech", "src" to "ph:ABC", "end" to 1)).errorCode)
        assertEquals("PLAN", jobs("jobs.prepare", mapOf("id" to "j", "kind" to "speech", "src" to "/a")).errorCode)
        // These kinds, and thumbs below, are refused as PLAN when they are given only src.
        for (kind in listOf("extractAudio", "proxy", "retime", "reverse")) {
            assertEquals(kind, "PLAN", jobs("jobs.prepare", mapOf("id" to "j", "kind" to kind, "src" to "/a")).errorCode)
        }
        assertEquals("PLAN", jobs("jobs.prepare", mapOf("id" to "j", "kind" to "thumbs", "src" to "/a")).errorCode)
        // An unknown kind is UNSUPPORTED. So is a transcode to hevc here, where no hevc encoder is
        // registered.
        assertEquals("UNSUPPORTED", jobs("jobs.prepare", mapOf("id" to "j", "kind" to "blur", "src" to "/a")).errorCode)
        assertEquals("UNSUPPORTED", jobs("jobs.transcode", mapOf("id" to "t", "src" to "/a", "out" to "/b", "codec" to "hevc")).errorCode)
        assertEquals("PLAN", jobs("jobs.transcode", mapOf("id" to "t", "src" to "/a")).errorCode)
        assertTrue(jobs("nothing").notImplemented)
    }

    class FakeMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers by the last path segment. 9 throws. 7 under a video URI gives one row of size
         * and duration, and 8 under an image URI gives a row with size only. Anything else gives
         * an empty cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            val id = uri.lastPathSegment
            if (id == "9") throw SecurityException("no access")
            // MatrixCursor takes the caller's projection, so each added row must have exactly as
            // many values as the columns requested.
            val cursor = MatrixCursor(p)
            if (uri.path!!.contains("/video/") && id == "7") cursor.addRow(arrayOf<Any>(1234L, 5000L))
            if (uri.path!!.contains("/images/") && id == "8") cursor.addRow(arrayOf<Any>(99L))
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
