package com.galmero.cattery.app

import android.os.Looper
import app.export2.GvNativePlugin
import app.export3.TaskScheduler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs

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
        TaskScheduler.pendingTag = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))

    private fun engine(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call("gv_native/engine", method, args)
        repeat(200) { if (!reply.replied) { Thread.sleep(20); idle() } }
        assertTrue("$method answered", reply.replied)
        return reply
    }

    private fun waitFor(events: List<Any>, type: String): Map<*, *> {
        repeat(500) {
            events.firstOrNull { (it as Map<*, *>)["type"] == type }?.let { return it as Map<*, *> }
            Thread.sleep(20); idle()
        }
        throw AssertionError("no $type in $events")
    }

    private fun cardPlan(out: File) = JSONObject(mapOf(
        "ratio" to "1:1",
        "segments" to listOf(mapOf("id" to "a", "kind" to "card", "dur" to 500, "card" to "#ff0000"), mapOf("id" to "b", "kind" to "card", "dur" to 500)),
        "transitions" to listOf(mapOf("type" to "fade", "dur" to 200)),
        "overlays" to listOf(mapOf("id" to "t", "path" to "/none.png", "x" to 0.1, "y" to 0.1, "w" to 0.5, "h" to 0.2)),
        "output" to mapOf("path" to out.path, "fps" to 10, "scale" to 0.1),
    )).toString()

    @Test
    fun exportRunsThePlanToDone() {
        val events = dart.listen("gv_native/events", null)
        val out = File(app.cacheDir, "out.mp4")
        ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
        assertEquals(null, engine("export", mapOf("id" to "x", "plan" to cardPlan(out))).result)
        assertEquals("BUSY", engine("export", mapOf("id" to "y", "plan" to cardPlan(out))).errorCode)
        val done = waitFor(events, "export.done")
        assertEquals(listOf(out.path, 8, 800), listOf(done["path"], done["frames"], done["ms"]))
        assertTrue(events.any { (it as Map<*, *>)["stage"] == "video" && it["done"] == 8 && it["total"] == 8 })
    }

    @Test
    fun previewPlayerLoadsPlaysSeeksAndSnapshots() {
        val events = dart.listen("gv_native/events", null)
        val id = engine("player.create").result as Long
        assertEquals("rebuild", engine("player.load", mapOf("id" to id, "plan" to cardPlan(File(app.cacheDir, "p.mp4")), "seq" to 1)).result)
        assertEquals(mapOf("type" to "player.ready", "id" to id, "total" to 800, "seq" to 1), waitFor(events, "player.ready") - "ms")
        assertEquals("live", engine("player.update", mapOf("id" to id, "plan" to cardPlan(File(app.cacheDir, "p.mp4")), "seq" to 2)).result)
        engine("player.seek", mapOf("id" to id, "ms" to 500, "seq" to 3))
        val frame = waitFor(events, "player.frame")
        assertEquals(3, frame["seq"])
        val snap = engine("player.snapshot", mapOf("id" to id)).result as String
        assertTrue(File(snap).length() > 0)
        engine("player.play", mapOf("id" to id, "seq" to 4))
        repeat(100) { if (events.none { (it as Map<*, *>)["type"] == "player.ended" }) { Thread.sleep(20); idle() } }
        assertTrue(events.any { (it as Map<*, *>)["type"] == "player.ended" })
        assertEquals(null, engine("player.dispose", mapOf("id" to id)).result)
    }
}
