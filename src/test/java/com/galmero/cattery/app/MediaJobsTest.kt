/*
 * Runs the gv_native media work end to end under Robolectric: export, the preview player, cancel,
 * LUT checks, waveform, audio mixing, shared jobs, proxy and the recorder. Each test registers the
 * generated plugins on a new FlutterEngine, sends calls through its DartExecutor and collects
 * events from the events or job_events channel. Shadowed extractors, codecs, StatFs and
 * AudioRecord supply the media. The main looper clock moves 10 ms per poll, so timers and paused
 * vsync callbacks advance only while a test waits. TaskScheduler's static queue and export slot
 * are cleared after each test.
 */
package com.galmero.cattery.app

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.transformer.DefaultEncoderFactory
import android.os.Looper
import com.galmero.gv_native.GvNativePlugin
import com.galmero.gv_native.engine.MediaComposer
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.TaskScheduler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource

/** The gv_native media jobs through GeneratedPluginRegistrant, with the messenger as the Dart side. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor
    private lateinit var plugin: GvNativePlugin

    @Before
    fun setUp() {
        // Vsync callbacks (the preview's position ticker) run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        val engine = FlutterEngine(app)
        GeneratedPluginRegistrant.registerWith(engine)
        plugin = engine.plugins.get(GvNativePlugin::class.java) as GvNativePlugin
        dart = engine.dartExecutor
    }

    @After
    fun tearDown() = synchronized(TaskScheduler.lock) {
        TaskScheduler.tasks.clear()
        TaskScheduler.exportingId = null
    }

    /**
     * Advancing the clock by 10 ms, rather than only idling, lets delayed posts and vsync
     * callbacks fire while a test waits.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))

    private fun engine(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call("gv_native/engine", method, args)
        repeat(200) { if (!reply.replied) { Thread.sleep(20); idle() } }
        assertTrue("$method answered", reply.replied)
        return reply
    }

    private fun waitFor(events: List<Any>, type: String): Map<*, *> {
        // Up to 500 rounds of 20 ms, about 10 s. Returns the first matching event, so the earliest
        // event of that type wins.
        repeat(500) {
            events.firstOrNull { (it as Map<*, *>)["type"] == type }?.let { return it as Map<*, *> }
            Thread.sleep(20); idle()
        }
        throw AssertionError("no $type in $events")
    }

    /**
     * Two 500 ms cards overlapped by a 200 ms fade give an 800 ms timeline, which is 8 frames at
     * 10 fps. The overlay's file does not exist. Keys in output replace the defaults, because the
     * right-hand map wins in +.
     */
    private fun cardPlan(out: File, output: Map<String, Any> = emptyMap()) = JSONObject(mapOf(
        "ratio" to "1:1",
        "segments" to listOf(mapOf("id" to "a", "kind" to "card", "dur" to 500, "card" to "#ff0000"), mapOf("id" to "b", "kind" to "card", "dur" to 500)),
        "transitions" to listOf(mapOf("type" to "fade", "dur" to 200)),
        "overlays" to listOf(mapOf("id" to "t", "path" to "/none.png", "x" to 0.1, "y" to 0.1, "w" to 0.5, "h" to 0.2)),
        "output" to mapOf("path" to out.path, "fps" to 10, "scale" to 0.1) + output,
    )).toString()

    @Test
    fun exportRunsThePlanToDoneWithItsEncoderSettings() {
        val events = dart.listen("gv_native/events", null)
        val out = File(app.cacheDir, "out.mp4")
        // Gives the cache directory a reported amount of free space for the export to write into.
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        val hevcMain = CodecProfileLevel().apply { profile = CodecProfileLevel.HEVCProfileMain; level = CodecProfileLevel.HEVCMainTierLevel41 }
        // One HEVC encoder at Main profile, level 4.1, so the requested codec, bitrate, GOP and
        // profile can be read back from the encoder format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080)).setProfileLevels(arrayOf(hevcMain))
                .setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
        val output = mapOf("codec" to "hevc", "bitrate" to 4_000_000, "gopSec" to 2.0, "profile" to "main")
        assertEquals(null, engine("export", mapOf("id" to "x", "plan" to cardPlan(out, output))).result)
        // While x is still running, a second export is refused with BUSY rather than queued.
        assertEquals("BUSY", engine("export", mapOf("id" to "y", "plan" to cardPlan(out))).errorCode)
        val done = waitFor(events, "export.done")
        // The 800 ms timeline at 10 fps gives 8 frames.
        assertEquals(listOf(out.path, 8, 800), listOf(done["path"], done["frames"], done["ms"]))
        assertTrue(done["peakMemMB"] as Int > 0)
        // Peak memory is reported twice, at the top level and inside diag, and the two must agree.
        assertEquals(done["peakMemMB"], (done["diag"] as Map<*, *>)["peakMB"])
        val format = DefaultEncoderFactory.lastVideoFormat!!
        // gopSec 2.0 becomes KEY_I_FRAME_INTERVAL 2.0f, and the level is the one the registered
        // encoder offers for Main.
        assertEquals(listOf<Any>("video/hevc", 4_000_000, 2.0f, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41),
            listOf(format.getString(MediaFormat.KEY_MIME)!!, format.getInteger(MediaFormat.KEY_BIT_RATE), format.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL),
                format.getInteger(MediaFormat.KEY_PROFILE), format.getInteger(MediaFormat.KEY_LEVEL)))
        // At least one progress event for the video stage must reach 8 of 8 frames.
        assertTrue(events.any { (it as Map<*, *>)["stage"] == "video" && it["done"] == 8 && it["total"] == 8 })
    }

    @Test
    fun previewPlayerLoadsPlaysSeeksAndSnapshots() {
        val events = dart.listen("gv_native/events", null)
        // Player ids come back through the messenger as Long.
        val id = engine("player.create").result as Long
        // The first load of a plan rebuilds. player.ready then carries the 800 ms total and the
        // load's seq; the position is left unchecked.
        assertEquals("rebuild", engine("player.load", mapOf("id" to id, "plan" to cardPlan(File(app.cacheDir, "p.mp4")), "seq" to 1)).result)
        assertEquals(mapOf("type" to "player.ready", "id" to id, "total" to 800, "seq" to 1), waitFor(events, "player.ready") - "ms")
        // Updating with the same plan is applied live, without a rebuild.
        assertEquals("live", engine("player.update", mapOf("id" to id, "plan" to cardPlan(File(app.cacheDir, "p.mp4")), "seq" to 2)).result)
        // The sound composed in the background lands as one more rebuild.
        repeat(500) { if (events.count { (it as Map<*, *>)["type"] == "player.ready" } < 3) { Thread.sleep(20); idle() } }
        engine("player.seek", mapOf("id" to id, "ms" to 500, "seq" to 3))
        // The frame event carries the seq of the seek that caused it.
        val frame = waitFor(events, "player.frame")
        assertEquals(3, frame["seq"])
        val player = plugin.players[id]!!
        engine("player.seek", mapOf("id" to id, "ms" to 500, "seq" to 3))
        // A second seek to the same ms and seq reuses the frame on screen, so only one exact seek
        // has run.
        assertEquals("the frame on screen is reused", 1, player.exactSeekCount)
        val snap = engine("player.snapshot", mapOf("id" to id)).result as String
        assertTrue(File(snap).length() > 0)
        // Patching one transition by its index string is also applied live.
        assertEquals("live", engine("player.patch", mapOf("id" to id, "transitions" to mapOf("0" to mapOf("type" to "zoomin")), "seq" to 4)).result)
        engine("player.stats", mapOf("id" to id, "on" to true))
        // Moves the clock past one second so a stats event with fps is sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        assertTrue(waitFor(events, "player.stats").containsKey("fps"))
        val session = player.session!!
        // Suspending and then resuming with the same seq must keep the session and its photo
        // loader instead of rebuilding them.
        engine("player.suspend", mapOf("id" to id, "on" to true, "seq" to 4))
        engine("player.suspend", mapOf("id" to id, "on" to false, "seq" to 4))
        assertTrue("the held session stays in use", player.session === session && !session.photoLoader.released)
        // Because idle() moves the clock, playback of the 800 ms plan can run until player.ended.
        engine("player.play", mapOf("id" to id, "seq" to 5))
        repeat(100) { if (events.none { (it as Map<*, *>)["type"] == "player.ended" }) { Thread.sleep(20); idle() } }
        assertTrue(events.any { (it as Map<*, *>)["type"] == "player.ended" })
        assertEquals(null, engine("player.dispose", mapOf("id" to id)).result)
    }

    @Test
    fun cancelEndsTheExportWithCancelled() {
        val events = dart.listen("gv_native/events", null)
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        val out = File(app.cacheDir, "c.mp4")
        engine("export", mapOf("id" to "c", "plan" to cardPlan(out)))
        // cancel replies at once with null; the export then ends with an export.error whose code
        // is CANCELLED.
        assertEquals(null, engine("cancel", mapOf("id" to "c")).result)
        assertEquals("CANCELLED", waitFor(events, "export.error")["code"])
        // The export slot is free again, so the next export is accepted rather than refused as
        // BUSY.
        assertEquals(null, synchronized(TaskScheduler.lock) { TaskScheduler.exportingId })
        assertEquals(null, engine("export", mapOf("id" to "d", "plan" to cardPlan(out))).result)
    }

    @Test
    fun aLutThatIsNotA33CubeFailsTheExportAsAsset() {
        val events = dart.listen("gv_native/events", null)
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        val photo = File(app.cacheDir, "p.png")
        // A 40x30 PNG for the photo segment to load.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // A well-formed cube of size 2 with 2×2×2 = 8 entries. It is rejected because it is not 33
        // per side, so the export error is ASSET.
        val cube = File(app.cacheDir, "small.cube").also { it.writeText("LUT_3D_SIZE 2\n" + "0 0 0\n".repeat(8)) }
        val plan = JSONObject(mapOf("luts" to mapOf("s" to cube.path), "output" to mapOf("path" to File(app.cacheDir, "l.mp4").path, "fps" to 10, "scale" to 0.1),
            "segments" to listOf(mapOf("id" to "p", "kind" to "photo", "path" to photo.path, "dur" to 300, "look" to mapOf("lut" to "s"), "frame" to mapOf("fit" to "contain"))))).toString()
        engine("export", mapOf("id" to "l", "plan" to plan))
        assertEquals("ASSET", waitFor(events, "export.error")["code"])
    }

    /** A 16-bit stereo PCM track at 44.1 kHz, decoded by a pass-through decoder. */
    private fun pcmTrack(name: String, frames: Int, level: Short): String {
        val path = File(app.cacheDir, name).also { it.writeBytes(ByteArray(16)) }.path
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2)
        // Four bytes per frame, two channels of two bytes each, in native order; every sample is
        // level.
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.nativeOrder())
        repeat(frames * 2) { pcm.putShort(level) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array())
        // The decoder copies its input to its output, so the decoded PCM is exactly these samples.
        // Both buffers are sized to hold the whole track.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(pcm.capacity(), pcm.capacity()) { input, output -> output.put(input) })
        return path
    }

    @Test
    fun waveformJobGivesPeaksAsJobEvents() {
        val events = dart.listen("gv_native/job_events", null)
        // 4410 frames is 100 ms at 44.1 kHz. 16384 is half of 32768, so each of the 4 bins peaks
        // at 0.5.
        val src = pcmTrack("a.wav", 4410, 16384)
        val reply = dart.call("gv_native/jobs", "jobs.prepare", mapOf("id" to "w", "kind" to "waveform", "src" to src, "end" to 100, "bins" to 4))
        // Waits for the job.done event instead of the reply; the reply must also have arrived by
        // then.
        repeat(200) { if (events.none { (it as Map<*, *>)["type"] == "job.done" }) { Thread.sleep(20); idle() } }
        assertTrue(reply.replied)
        assertEquals(mapOf("type" to "job.done", "id" to "w", "result" to mapOf("peaks" to List(4) { 0.5 })), events.last())
    }

    @Test
    fun theMixTakesTheBedAtItsVolumeWithItsFadeAndIsCachedAsWav() {
        // One second of PCM at level 16384, under a 1000 ms card.
        val bed = pcmTrack("bed.wav", 44100, 16384)
        val plan = MediaUtils.parsePlan(JSONObject(mapOf("segments" to listOf(mapOf("kind" to "card", "dur" to 1000)),
            "audio" to mapOf("bgm" to mapOf("path" to bed, "volume" to 0.5, "fadeIn" to 100)), "output" to mapOf("fps" to 10, "loudnorm" to false))))
        val result = MediaComposer.compose(app, plan, false, { false }, true)
        val wav = ByteBuffer.wrap(File(result.audioPath!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte WAV header followed by 44100 frames of 4 bytes, so the mix spans the
        // one-second plan.
        assertEquals(44 + 44100 * 4, wav.capacity())
        // The first sample is 0 at the start of the fade-in. At 0.5 s, frame 22050, volume 0.5
        // gives 16384 × 0.5 = 8192.
        assertEquals(listOf(0, 8192), listOf(wav.getShort(44).toInt(), wav.getShort(44 + 22050 * 4).toInt()))
        // Frame 2205 is 50 ms, halfway through the 100 ms fade-in, so the sample is about 8192 ×
        // 0.5 = 4096, within 4.
        assertEquals(4096.0, wav.getShort(44 + 2205 * 4).toDouble(), 4.0)
    }

    @Test
    fun jobsWritingOneFileAreSharedAndTheMoreUrgentPriorityIsKept() {
        val events = dart.listen("gv_native/job_events", null)
        // Disabled so both jobs stay queued and can be inspected before either runs.
        synchronized(TaskScheduler.lock) { TaskScheduler.enabled = false }
        try {
            val args = mapOf("kind" to "extractAudio", "src" to "/missing.m4a", "out" to File(app.cacheDir, "x.m4a").path)
            // Both jobs write x.m4a. The second one gets no task of its own; it joins a, whose
            // priority drops from 2 to 0, the more urgent value.
            dart.call("gv_native/jobs", "jobs.prepare", args + mapOf("id" to "a", "priority" to 2))
            dart.call("gv_native/jobs", "jobs.prepare", args + mapOf("id" to "b", "priority" to 0))
            assertEquals(listOf("a"), TaskScheduler.tasks.keys.toList())
            assertEquals(0, TaskScheduler.tasks["a"]!!.priority)
        } finally {
            // Re-enabled in finally, so a failed assert cannot leave the scheduler off for later
            // tests. updateRunning then starts the queued job.
            synchronized(TaskScheduler.lock) { TaskScheduler.enabled = true; TaskScheduler.updateRunning() }
        }
        repeat(200) { if (events.size < 2) { Thread.sleep(20); idle() } }
        // The shared job's failure is reported once per id, so both a and b get an ASSET error for
        // the missing src.
        assertEquals(listOf("a", "b"), events.map { (it as Map<*, *>)["id"] as String }.sorted())
        assertTrue(events.all { (it as Map<*, *>)["code"] == "ASSET" })
    }

    @Test
    fun proxyJobFailsCleanlyWithoutAnEncoder() {
        val events = dart.listen("gv_native/job_events", null)
        val path = File(app.cacheDir, "v.mp4").also { it.writeBytes(ByteArray(16)) }.path
        // A 1080p AVC track at 25 fps. No encoder is registered, so the proxy job must fail.
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 25) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, ByteArray(64))
        val out = File(app.cacheDir, "proxy.mp4")
        dart.call("gv_native/jobs", "jobs.prepare", mapOf("id" to "p", "kind" to "proxy", "src" to path, "out" to out.path))
        repeat(200) { if (events.none { (it as Map<*, *>)["type"] == "job.error" }) { Thread.sleep(20); idle() } }
        assertEquals("job.error", (events.last() as Map<*, *>)["type"])
        // Neither the output file nor its .part file may remain after the failure.
        assertEquals(listOf(false, false), listOf(out.exists(), File(out.path + ".part").exists()))
    }

    @Test
    fun recorderWritesTheTakeAndTellsItsLength() {
        // The recorder needs RECORD_AUDIO to be granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 5 ms and fills all n requested shorts, so about 200 ms of recording
            // yields data.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(5); return n }
        })
        // A pass-through AAC encoder, so the take can be written to out.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val out = File(app.cacheDir, "take.m4a")
        // start reports whether headphones are connected, and none are here.
        assertEquals(mapOf("headphones" to false), engine("recorder.start", mapOf("id" to "r", "out" to out.path)).result)
        Thread.sleep(200)
        @Suppress("UNCHECKED_CAST")
        val stop = engine("recorder.stop", mapOf("id" to "r")).result as Map<String, Any?>
        assertEquals(out.path, stop["path"])
        // stop returns the output path and a positive length in ms.
        assertTrue((stop["ms"] as Number).toLong() > 0)
    }
}
