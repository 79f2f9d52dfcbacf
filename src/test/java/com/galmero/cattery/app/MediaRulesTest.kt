/*
 * Pins down media-engine rules with small hand-built inputs and exact expected outputs: sample
 * tables appended to a file and read back, frame ranges over presentation times, mdta metadata in
 * synthetic MP4 boxes, plan parsing and its rejections, the frame timeline, keyframe easing and
 * layer moves, loudness, and scheduler priority. Files go in the app cache dir. The scheduler test
 * edits global state under its lock and restores it afterwards.
 */
package com.galmero.cattery.app

import com.galmero.gv_native.engine.AnimPart
import com.galmero.gv_native.engine.EaseKey
import com.galmero.gv_native.engine.EnterSpec
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.ScheduledJob
import com.galmero.gv_native.engine.FrameIndex
import com.galmero.gv_native.engine.FrameSource
import com.galmero.gv_native.engine.GlSegmentRenderer
import com.galmero.gv_native.engine.GvLayerSpec
import com.galmero.gv_native.engine.KeyframeInterpolator
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.MoveSpec
import com.galmero.gv_native.engine.TaskScheduler
import com.galmero.gv_native.engine.TextureCache
import com.galmero.gv_native.engine.ProxyMedia
import com.galmero.gv_native.engine.VoiceSpec
import com.galmero.gv_native.engine.normalizeLoudness
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

/** Rules the media jobs rest on: the plan, the frame timeline, layer keys, loudness, job priority, sample tables, frame ranges, mdta metadata. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun sampleTableTravelsAtTheFileEndAndProxiesReadIt() {
        val file = File(dir, "proxy.mp4").apply { writeBytes(ByteArray(64) { 7 }) }
        assertNull(ProxyMedia(false, file.path, 2, 2, 0).sampleTable.value)
        // Encoder output out of order, with a repeated time.
        val table = MediaUtils.buildSampleTable(longArrayOf(66_000, 0, 33_000, 33_000), booleanArrayOf(false, true, false, true))
        // The table is sorted by time with one entry per time, so the four inputs become 0, 33_000
        // and 66_000, and the 33_000 entry that is kept is a key frame.
        assertArrayEquals(longArrayOf(0, 33_000, 66_000), table.ptsUs)
        assertEquals(listOf(true, true, false), table.keyFlags.toList())
        MediaUtils.appendSampleTable(file, table)
        val read = ProxyMedia(false, file.path, 2, 2, 0).sampleTable.value!!
        assertArrayEquals(table.ptsUs, read.ptsUs)
        // The 64 original bytes stay in place, and the three-entry table adds 47 bytes after them.
        assertEquals(64L + 12 + 27 + 8, file.length())
        // Unlike buildSampleTable, sortSampleTable keeps duplicate times: 5, 1, 5 becomes 1, 5, 5.
        val sorted = MediaUtils.sortSampleTable(longArrayOf(5, 1, 5), booleanArrayOf(true, false, false))
        assertArrayEquals(longArrayOf(1, 5, 5), sorted.ptsUs)
    }

    @Test
    fun sampleRangeTakesTheFramesOfTheSpanTheirDurationsAndReversedTimes() {
        val us = longArrayOf(0, 40_000, 80_000, 120_000, 160_000)
        // Span bounds are in milliseconds and frame times in microseconds. 30 ms lies between
        // frames 0 and 1, and the start is 1; 130 ms lies between frames 3 and 4, and the end is
        // 3; endUs is 130_000.
        val range = MediaUtils.findSampleRange(us, 30.0, 130.0, null)
        assertEquals(listOf<Any>(1, 3, 130_000L), listOf(range.startIndex, range.endIndex, range.endUs))
        // Each duration runs to the next frame's time, and the last one runs to endUs: 130_000 −
        // 120_000 = 10_000.
        assertArrayEquals(longArrayOf(40_000, 40_000, 10_000), range.durations)
        // Played backwards (jobs.prepare reverse): the last frame at 0, each earlier one after it.
        assertArrayEquals(longArrayOf(50_000, 10_000, 0), MediaUtils.reversedTimesUs(us, range))
        // The fourth argument makes the end 170_000 instead of 500_000, and start and end both
        // land on frame 4.
        val clamped = MediaUtils.findSampleRange(us, 150.0, 500.0, 170.0)
        assertEquals(listOf<Any>(4, 4, 170_000L), listOf(clamped.startIndex, clamped.endIndex, clamped.endUs))
        // A span that lies wholly past the last frame still gives a start index inside the array.
        val past = MediaUtils.findSampleRange(us, 900.0, 950.0, null)
        assertEquals(4, past.startIndex)
    }

    /**
     * An MP4 box is a big-endian 32-bit size that includes the 8-byte header, then the four-letter
     * type, then the parts joined in order.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8).putInt(8 + body.size).put(type.toByteArray()).array() + body
    }

    @Test
    fun mdtaMetadataIsReadByKeyIndex() {
        val key = "com.android.capture.fps".toByteArray()
        val keys = box("keys", ByteArray(4), ByteBuffer.allocate(4).putInt(1).array(),
            ByteBuffer.allocate(8).putInt(8 + key.size).put("mdta".toByteArray()).array() + key)
        // The item's type field holds key index 1. Its size of 28 is its own 8-byte header plus a
        // data box made of 8 header bytes, the type word 23, a zero word and 4 value bytes.
        val item = ByteBuffer.allocate(8).putInt(8 + 16 + 4).putInt(1).array() +
            box("data", ByteBuffer.allocate(8).putInt(23).putInt(0).array(), byteArrayOf(0x42, 0x70, 0, 0))
        val file = File(dir, "meta.mp4").apply { writeBytes(box("ftyp", "isom".toByteArray()) + box("moov", box("meta", keys, box("ilst", item)))) }
        val (name, value, type) = MediaUtils.readMdtaMetadata(file.path).single()
        assertEquals("com.android.capture.fps", name)
        // The value comes back as raw bytes; read as a big-endian float, they give 60.
        assertEquals(60f, ByteBuffer.wrap(value).float)
        assertEquals(23, type)
        // A file with no readable boxes gives an empty list, not an error.
        assertEquals(emptyList<Any>(), MediaUtils.readMdtaMetadata(File(dir, "proxy.mp4").apply { writeBytes(ByteArray(16)) }.path))
    }

    @Test
    fun planIsReadWithDefaultsAndBadPlansArePlanErrors() {
        val plan = MediaUtils.parsePlan(JSONObject("""{"ratio":"16:9","luts":{"warm":"/l/warm.cube"},
            "segments":[{"id":"a","kind":"photo","path":"/a.jpg","dur":1000,"look":{"lut":"warm"}},{"id":"b","kind":"card","dur":2000,"speedMap":{"xs":[0,1],"ys":[1,2]}}],
            "transitions":[{"type":"slideleft","dur":400}],"audio":{"voice":[{"path":"/v.m4a","start":100,"dur":900}],"tracks":[{"id":"t","path":"/t.wav","duck":"bgm"}]},
            "output":{"path":"/o.mp4","scale":0.5},"retimed":{"b":"/b.wav"}}"""))
        // The 16:9 ratio sets the 1920×1080 design size, scale 0.5 gives 960×540, and fps defaults
        // to 30 when output does not set it.
        assertEquals(listOf(1920, 1080, 960, 540, 30), listOf(plan.designW, plan.designH, plan.scaledWidth, plan.scaledHeight, plan.output.fps))
        // The look's LUT key is replaced by its path from the luts map.
        assertEquals("/l/warm.cube", plan.segments[0].look!!.lut)
        assertEquals(listOf(false, true), plan.segments.map { it.curved })
        // ys ramping from 1 to 2 over xs 0 to 1 give a total of 1.5, the area under that line.
        assertEquals(1.5, plan.segments[1].speedMap.total, 1e-9)
        assertEquals(VoiceSpec("/v.m4a", 100, 900), plan.voice.single())
        assertEquals(listOf("bgm", "/b.wav"), listOf(plan.tracks.single().duck, plan.retimed["b"]))
        // Each plan breaks exactly one rule: no segments, a video with no path, an unknown ratio,
        // a zero duration, an unknown transition, a LUT key missing from luts, curved with no
        // speedMap, an overlay with no path, an unknown ease, or an unknown feature.
        for (bad in listOf(
            """{"segments":[]}""", """{"segments":[{"kind":"video","dur":100}]}""", """{"ratio":"2:1","segments":[{"kind":"card","dur":1}]}""", """{"segments":[{"kind":"card","dur":0}]}""",
            """{"segments":[{"kind":"card","dur":100}],"transitions":[{"type":"spin"}]}""", """{"segments":[{"kind":"card","dur":100,"look":{"lut":"x"}}]}""",
            """{"segments":[{"kind":"card","dur":100,"curved":true}]}""", """{"segments":[{"kind":"card","dur":100}],"overlays":[{"id":"o"}]}""",
            """{"segments":[{"kind":"card","dur":100}],"overlays":[{"path":"/p","anim":{"tracks":{"alpha":[{"t":0,"v":1,"ease":"bounce"}]}}}]}""",
            """{"segments":[{"kind":"card","dur":100}],"features":["teleport"]}""",
        )) {
            // Anything other than an ExportError, including a plan that parses, fails the cast;
            // the bad JSON string is the failure message.
            assertEquals(bad, "PLAN", (runCatching { MediaUtils.parsePlan(JSONObject(bad)) }.exceptionOrNull() as ExportError).code)
        }
    }

    @Test
    fun framesOverlapByTheTransitionAndDecodersAreOrderedByDistance() {
        // At 10 fps the segments are 5, 5 and 10 frames long. The 200 ms fade overlaps 2 frames,
        // so segment 1 starts at 3. The cut's 300 ms overlaps nothing, so segment 2 starts at 8,
        // for 18 frames in total.
        val index = FrameIndex(listOf(500, 500, 1000), listOf(AnimPart("fade", 200), AnimPart("cut", 300)), 10)
        assertEquals(listOf(0, 3, 8), index.startFrames.toList())
        assertEquals(18, index.frameCount())
        // Bindings are (segment, local frame) pairs: frame 3 belongs to both sides of the fade,
        // while frame 8, after the cut, belongs only to segment 2.
        assertEquals(listOf(0 to 3, 1 to 0), index.bindingsAt(3))
        assertEquals(listOf(2 to 0), index.bindingsAt(8))
        val plan = MediaUtils.parsePlan(JSONObject("""{"segments":[{"kind":"card","dur":500},{"kind":"card","dur":500},{"kind":"card","dur":1000}],"transitions":[{"type":"fade","dur":200},{"type":"cut"}],"output":{"fps":10}}"""))
        val renderer = GlSegmentRenderer(FrameSource(plan, false), TextureCache(), true)
        // Distances are counted in frames from frame 6: segment 1 (frames 3 to 7) holds it,
        // segment 0 ends at 4, and segment 2 starts at 8.
        assertEquals(listOf(2, 0, 2), (0..2).map { renderer.distanceToSegment(it, 6) })
    }

    @Test
    fun layerKeysEaseAndLayersMoveInMilliseconds() {
        val keys = mapOf("alpha" to listOf(EaseKey(0.0, 0.0, "inCubic"), EaseKey(1000.0, 1.0, "linear")), "rot" to listOf())
        // 500 ms is halfway between the keys, and the earlier key's inCubic ease turns 0.5 into
        // 0.125.
        assertEquals(0.125, KeyframeInterpolator.sampleTrack(keys, "alpha", 500.0), 1e-9)
        // Past the last key the last value holds; an empty track gives 0.0, while a missing scale
        // track gives 1.0.
        assertEquals(listOf(1.0, 0.0, 1.0), listOf(KeyframeInterpolator.sampleTrack(keys, "alpha", 2000.0),
            KeyframeInterpolator.sampleTrack(keys, "rot", 5.0), KeyframeInterpolator.sampleTrack(keys, "scale", 5.0)))
        val layer = GvLayerSpec("l", "/p", 0.1, 0.2, 0.5, 0.5, 1000, 5000, 0, 0, EnterSpec(500, 0.4, 0.0), MoveSpec(0.5, 0.6, 2000, 1000), 0.0, null, null)
        assertEquals(0.3, layer.positionAt(1250.0).first, 1e-9)
        // 0.3 and 0.4 are the midpoints of 0.1→0.5 and 0.2→0.6, halfway through the MoveSpec's
        // 1000 ms starting at 2000.
        assertEquals(0.3, layer.positionAt(2500.0).first, 1e-9)
        assertEquals(0.4, layer.positionAt(2500.0).second, 1e-9)
    }

    @Test
    fun loudnessIsPulledTowardsMinus14AndPeaksAreLimited() {
        // Three seconds of interleaved stereo at 44100 Hz; i / 2 gives both channels of a frame
        // the same 1 kHz sample.
        val quiet = FloatArray(44100 * 3 * 2) { i -> (0.05 * Math.sin(2 * Math.PI * 1000 * (i / 2) / 44100.0)).toFloat() }
        // A single 0.9 spike one second in gives the limiter a peak to hold down.
        quiet[44100 * 2] = 0.9f
        val result = normalizeLoudness(quiet)
        assertEquals(-26.0, result.offsetX, 1.0)
        // The measured level is near −26, about 12 below −14, so offsetY must exceed 8.
        assertTrue(result.offsetY > 8)
        // The array is changed in place, and afterwards no sample may exceed 10^(−1.5/20), about
        // 0.841.
        assertTrue(quiet.maxOf { Math.abs(it) } <= Math.pow(10.0, -1.5 / 20) + 1e-4)
    }

    @Test
    fun theRunningSetFollowsPriority() = synchronized(TaskScheduler.lock) {
        val parallel = TaskScheduler.maxParallel
        try {
            TaskScheduler.maxParallel = 1
            TaskScheduler.tasks["a"] = ScheduledJob(null, "a", 2, 1)
            TaskScheduler.tasks["b"] = ScheduledJob(null, "b", 0, 2)
            TaskScheduler.updateRunning()
            // With one slot, b is active and a waits.
            assertEquals(listOf(false, true), TaskScheduler.tasks.values.map { it.active })
        } finally {
            // Leaves the scheduler as it was found, even when an assertion fails.
            TaskScheduler.tasks.clear()
            TaskScheduler.maxParallel = parallel
        }
    }
}
