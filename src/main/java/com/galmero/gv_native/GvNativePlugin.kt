/*
 * Bridges the Dart side to native media work: one method channel takes commands and one event
 * channel pushes events back to Dart. Commands either reply at once, are handed to the single
 * worker executor (probing, capability checks, stopping a recording), or drive objects kept in
 * three maps: preview players keyed by texture id, audio recorders keyed by caller id, and at most
 * one running export. Export start also marks the export in TaskScheduler and notifies the preview
 * players registered there. Detaching from the engine unhooks the channels and then cancels,
 * releases or stops everything in those maps before the worker shuts down.
 */
package com.galmero.gv_native

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Log

import androidx.annotation.OptIn
import androidx.camera.core.processing.TaskRunnable
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

import app.callbacks.ExportEndCallback
import com.galmero.gv_native.engine.ExportError
import com.galmero.gv_native.engine.ExportRunnable
import com.galmero.gv_native.engine.FrameStats
import com.galmero.gv_native.engine.GvExporter
import com.galmero.gv_native.engine.MediaUtils
import com.galmero.gv_native.engine.NetworkWatcher
import com.galmero.gv_native.engine.TaskScheduler
import app.listeners.LoadResultHandler
import app.listeners.NetworkChangeHandler
import app.memory.MemoryCallbacks
import app.stats.StatsPoller
import app.widget.NamedThreadFactory
import com.galmero.gv_native.engine.ExportProgressPoller

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/** 引擎插件：两条通道 + 预览纹理；单次只导出一条。 */
@OptIn(markerClass = [UnstableApi::class])
class GvNativePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

    /**
     * Set on engine attach and needed by almost every command, so no command can run before
     * onAttachedToEngine.
     */
    lateinit var context: Context
    /**
     * Tracks the current activity; set on attach and reattach, nulled on both detach paths.
     */
    var activity: Activity? = null

    var startedActivities = 0

    /**
     * Source of the texture ids that key the players map.
     */
    lateinit var textures: TextureRegistry
    var methodChannel: MethodChannel? = null
    var eventChannel: EventChannel? = null
    /**
     * Non-null only while Dart listens to the event stream; see onListen and onCancel.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Runs its own method and event channels; on detach only their handlers are cleared here.
     */
    var jobPlugin: JobPlugin? = null

    /**
     * Used to post work to the main thread, where channel calls and events must run.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 预览实例表。 */
    val players = HashMap<Long, PreviewPlayer>()

    /** 单次只导出一条。 */
    val exports = HashMap<String, GvExporter>()
    /**
     * A single thread, so probe, capabilities, canEncode and recorder.stop tasks run one at a time
     * in the order they were submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    /** 录音表：key 是调用方给的 id。 */
    val recorders = HashMap<String, AudioRecorder>()
    /**
     * Registered with the Application on attach and unregistered on detach, so it sees activity
     * lifecycle events only while this plugin is attached.
     */
    internal val activityCallbacks = ActivityLifecycleObserver(this)
    val componentCallbacks = MemoryCallbacks()
    /** The process-wide network watcher when this engine registered it. */
    var networkWatcher: NetworkWatcher? = null

    // 事件只能在主线程发给 Dart
    fun emit(map: Map<String, Any?>) {
        // Already on the main thread: send at once. With no Dart listener the sink is null and the
        // event is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventSink?.success(map)
            return
        }
        // From any other thread the map is wrapped in a task and posted to the main looper.
        mainHandler.post(GvNativeTask(3, this, map))
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives activities, so it stays valid across configuration
        // changes.
        context = binding.applicationContext
        // Shared through MediaUtils for engine code that has no context of its own.
        MediaUtils.appContext = context
        (context as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)
        context.registerComponentCallbacks(componentCallbacks)
        textures = binding.textureRegistry
        // Registered before any Dart call can arrive; this plugin handles every method on
        // "gv_native/engine".
        methodChannel = MethodChannel(binding.binaryMessenger, "gv_native/engine").also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, "gv_native/events").also {
            it.setStreamHandler(this)
        }

        jobPlugin = JobPlugin(binding.binaryMessenger, context)

        val notify = NetworkChangeHandler(this)
        // The network watcher is process-wide through MediaUtils.networkWatcher, so a second engine
        // attaching skips registration. It is stored only after registration succeeds, so a failed
        // attempt leaves it null and a later attach retries.
        if (MediaUtils.networkWatcher == null) {
            // Devices without a ConnectivityManager skip the watcher entirely.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            if (connectivity != null) {
                // The watcher reports changes through NetworkChangeHandler, which holds this
                // plugin.
                val watcher = NetworkWatcher(context, kotlin.jvm.internal.Ref.ObjectRef(), notify)
                try {
                    connectivity.registerDefaultNetworkCallback(watcher)
                    MediaUtils.networkWatcher = watcher
                    networkWatcher = watcher
                } catch (_: Exception) {
                    // 拿不到网络状态就当没这回事。
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Channels are unhooked first so no new command or listener arrives while the maps below
        // are being emptied.
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        jobPlugin?.let { plugin ->
            plugin.channel.setMethodCallHandler(null)
            plugin.eventChannel.setStreamHandler(null)
        }
        jobPlugin = null
        // Only the engine that registered the watcher unregisters it; another engine may still use it.
        val watcher = MediaUtils.networkWatcher
        // Identity check: this engine's field is set only if it did the registration itself.
        if (watcher != null && watcher === networkWatcher) {
            try {
                context.getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(watcher)
            } catch (_: Exception) {
            }
            MediaUtils.networkWatcher = null
            networkWatcher = null
        }

        // Recorders are cancelled, not stopped, because no Dart result is left to receive a stop
        // reply.
        for (recorder in recorders.values) recorder.cancel()
        recorders.clear()

        for (player in players.values) player.release()
        players.clear()

        // Each exporter gets the same runnable that the "cancel" command posts, on its own
        // handler; the map is cleared right away, so the engine does not wait for the exporter to
        // finish.
        for (exporter in exports.values) exporter.handler.post(ExportRunnable(exporter, 1))
        exports.clear()
        (context as? Application)?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        context.unregisterComponentCallbacks(componentCallbacks)
        // Tasks already queued still run; the worker thread then ends.
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // With no export in progress there is nothing to switch, so only the activity is stored.
        if (exports.isEmpty()) return
        // The same task that export start posts, sent again so a new or recreated activity is
        // switched for the running export.
        mainHandler.post(ExportSwitchTask(4, this, true))
    }

    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A recreated activity gets the same treatment as a first attach.
        onAttachedToActivity(binding)
    }
    override fun onDetachedFromActivity() { activity = null }

    /**
     * Only the latest listener is kept; a new onListen replaces the old sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { eventSink = events }
    override fun onCancel(arguments: Any?) { eventSink = null }

    // 取预览实例：没那个 id 就报错（remove 了或压根没建）
    fun findPlayer(
        call: MethodCall,
        result: MethodChannel.Result,
    ): PreviewPlayer? {
        // Dart numbers can arrive as Int or Long, so the id is read as Number and widened.
        val id = (call.argument<Number>("id"))?.toLong()
        val player = if (id != null) players[id] else null
        // The error is already sent here, so a caller that gets null must return without replying
        // again.
        if (player == null) result.error("PLAYER", "预览已经关了", null)
        return player
    }

    /**
     * Runs on the main thread; every branch must answer result exactly once, either directly or
     * through a task or callback it hands the result to.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "probe" -> {
                // A missing list becomes an empty one and is still handed to the worker.
                val paths = call.argument<List<Any>>("paths") ?: emptyList()
                executor.execute(CodecTask(paths, this, result, 0))
            }
            "capabilities" -> executor.execute(GvNativeTask(5, this, result))
            "canEncode" -> {
                val modes = call.argument<List<Any>>("modes") ?: emptyList()
                executor.execute(CodecTask(modes, this, result, 1))
            }
            "export" -> {
                // The caller's id keys the exports map and is the id used when the export reports
                // back.
                val id = call.argument<String>("id")
                val planJson = call.argument<String>("plan")
                if (id == null || planJson == null) {
                    result.error("PLAN", "导出参数不全", null)
                    return
                }
                // Two layers of parsing: bad JSON becomes a PLAN error from MediaUtils.planError,
                // and any failure in either step goes to replyError, which keeps an ExportError's
                // code.
                val plan = try {
                    val json = try {
                        JSONObject(planJson)
                    } catch (e: Exception) {
                        throw MediaUtils.planError("计划不是 JSON 对象")
                    }
                    MediaUtils.parsePlan(json)
                } catch (e: Exception) {
                    replyError(result, e)
                    return
                }
                if (plan.output.path.isEmpty()) {
                    result.error("PLAN", "没给成片路径 output.path", null)
                    return
                }
                // 单次只导出一条。
                if (exports.isNotEmpty()) {
                    result.error("BUSY", "正在导出另一条", null)
                    return
                }
                val onDone = ExportEndCallback(this, id)
                val exporter = GvExporter(context, plan, id, ::emit, this, onDone)
                // Registered before the reply, so a cancel sent right after the success reply can
                // already find the exporter.
                exports[id] = exporter
                // Dart gets success as soon as the export is queued; progress and the end result
                // come later as events and through ExportEndCallback.
                result.success(null)
                // 顶着前台通知来，炸了也不能把导出弄挂。
                mainHandler.post(ExportSwitchTask(4, this, true))

                // The running flag is set before the start attempt so repeated exports do not
                // start the service twice, and it is reset if starting throws so a later export
                // tries again.
                if (!GvExportService.running) {
                    GvExportService.running = true
                    try {
                        ContextCompat.startForegroundService(context, Intent(context, GvExportService::class.java))
                    } catch (e: Exception) {
                        GvExportService.running = false
                        Log.w("GvExportService", "前台服务起不来", e)
                    }
                }

                // The export id is published and the listener list copied under the scheduler
                // lock; the players are then notified outside the lock, so player code never runs
                // while it is held.
                val listeners = synchronized(TaskScheduler.lock) {
                    TaskScheduler.exportingId = exporter.id
                    TaskScheduler.updateRunning()
                    TaskScheduler.listeners.toList()
                }
                for (listener in listeners) {
                    // Listeners that are not PreviewPlayer instances fail the cast and are skipped
                    // by runCatching; each player gets its task on its own main handler.
                    runCatching {
                        val player = listener as PreviewPlayer
                        player.mainHandler.post(ExportSwitchTask(5, player, true))
                    }
                }
                // The poller is stored on the exporter and started on its handler before the work
                // begins, so progress is polled for the whole run.
                exporter.progressTask = ExportProgressPoller(exporter).also {
                    exporter.handler.post(it)
                }
                // An initial report of 0 in the "audio" stage goes out before any work runs.
                exporter.reportProgress(done = 0, stage = "audio")
                // The actual export runs on GvExporter's own executor, not on this plugin's worker
                // thread.
                GvExporter.executor.execute(ExportRunnable(exporter, 0))
            }
            "cancel" -> {
                val id = call.argument<String>("id")
                if (id != null) {
                    // An unknown or finished id is ignored; the reply is success either way.
                    exports[id]?.let { exporter -> exporter.handler.post(ExportRunnable(exporter, 1)) }
                }
                result.success(null)
            }
            "network" -> {
                // Read synchronously on the main thread.
                result.success(MediaUtils.readNetworkState(context))
            }

            "recorder.start" -> {
                val id = call.argument<String>("id")
                if (id == null) {
                    result.error("PLAN", "没给录音 id", null)
                    return
                }
                val out = call.argument<String>("out")
                if (out == null) {
                    result.error("PLAN", "没给录音文件路径 out", null)
                    return
                }

                val playerId = (call.argument<Number>("playerId"))?.toLong()
                // Defaults when Dart omits them: 44100 Hz, one channel, 96 kbps.
                val sampleRate = call.argument<Number>("sampleRate")?.toInt() ?: 44100
                val channelCount = call.argument<Number>("channels")?.toInt() ?: 1
                val bitrate = call.argument<Number>("bitrate")?.toInt() ?: 96_000
                // The clock is built from an optional preview player id, so a recording can be
                // tied to a player from the players map or to none.
                val clock = PlayerClock(playerId, this)
                val recorder = AudioRecorder(
                    context,
                    id,
                    out,
                    sampleRate,
                    channelCount,
                    bitrate,
                    ::emit,
                    clock,
                )
                try {
                    // The recorder is stored only after start succeeds, so a failed start leaves
                    // no entry; Throwable is caught so errors also come back as a channel error.
                    val start = recorder.start()
                    recorders[id] = recorder
                    result.success(start)
                } catch (e: Throwable) {
                    replyError(result, e)
                }
            }
            "recorder.stop" -> {
                val id = call.argument<String>("id")
                // Removing before stopping means a second stop for the same id gets the "already
                // stopped" error instead of stopping twice.
                val recorder = recorders.remove(id ?: "") ?: run {
                    result.error("PLAYER", "这条录音已经停了", null)
                    return
                }
                // Stopping runs on the worker thread, and the reply is sent from the task built
                // here.
                executor.execute(TaskRunnable(recorder, this, result, 15))
            }
            "recorder.cancel" -> {
                val id = call.argument<String>("id")
                // Cancel is idempotent: an unknown id still replies success.
                recorders.remove(id ?: "")?.cancel()
                result.success(null)
            }

            "player.create" -> {
                try {
                    val player = PreviewPlayer(context, textures, ::emit)
                    // The texture id doubles as the player id Dart uses in all later player.*
                    // calls.
                    players[player.textureId] = player
                    result.success(player.textureId)
                } catch (e: Exception) {
                    result.error("PLAYER", "建不了预览:${e.message}", null)
                }
            }
            "player.dispose" -> {
                val id = (call.argument<Number>("id"))?.toLong()
                // Disposing an unknown or missing id is a no-op that still replies success.
                if (id != null) players.remove(id)?.release()
                result.success(null)
            }
            "player.load" -> {
                val player = findPlayer(call, result) ?: return
                val planJson = call.argument<String>("plan")
                if (planJson == null) {
                    result.error("PLAN", "没给计划", null)
                    return
                }
                // Missing seq counts as 0.
                val seq = call.argument<Number>("seq")?.toInt() ?: 0

                // hasArgument tells an absent key (leave the setting unchanged, null here) from
                // one sent as null (treated as true); hidden likewise turns an explicit null into
                // an empty list.
                val layers: Boolean? =
                    if (call.hasArgument("layers")) call.argument<Boolean>("layers") ?: true else null
                val hidden: List<String>? =
                    if (call.hasArgument("hidden")) call.argument<List<String>>("hidden") ?: emptyList() else null
                val onLoaded = LoadResultHandler(this, result)
                // These settings are applied before the plan is parsed, so they take effect even
                // if the JSON below is rejected.
                if (layers != null) player.renderEnabled = layers
                if (hidden != null) player.hiddenLayerIds = hidden.toSet()
                val json = try {
                    JSONObject(planJson)
                } catch (e: Exception) {
                    onLoaded.invoke(ExportError("PLAN", "计划不是 JSON 对象", null))
                    return
                }
                // force is true only while the player has no frame source yet, i.e. on its first
                // load; later loads go through the normal submit path.
                player.submit(json, seq, force = player.frameSourceHolder == null, autoPlay = false,
                    OutcomeAdapter(onLoaded))
            }
            "player.play" -> {
                // When the player is not found, findPlayer has already replied, so this block is
                // skipped.
                findPlayer(call, result)?.let { p ->
                    val seq = call.argument<Number>("seq")?.toInt() ?: 0
                    // Without a session nothing plays, but the call still replies success.
                    p.session?.let { s ->
                        if (seq > p.sequence) p.sequence = seq
                        p.seekPending = true
                        // The exact-frame markers are reset to -1 and the session marked not
                        // ready, so the next rendered frame is not taken for a stale seek result.
                        p.exactFrame = -1
                        p.lastFallbackFrame = -1
                        p.exactSeekMs = -1
                        s.ready = false
                        p.player.setScrubbingModeEnabled(false)

                        // Restarts from 0 when playback has ended or sits within one frame of the
                        // end. At 30 fps the frame step is 1000 / 30 = 33 ms, so any position at
                        // or past durationMs − 33 rewinds before play.
                        if (p.player.playbackState == Player.STATE_ENDED || p.player.currentPosition >= p.durationMs - (1000L / s.plan.output.fps)) {
                            p.player.seekTo(0L)
                        }
                        p.player.play()
                    }
                    result.success(null)
                }
            }
            "player.pause" -> {
                findPlayer(call, result)?.let { p ->
                    val seq = call.argument<Number>("seq")?.toInt() ?: 0
                    if (seq > p.sequence) p.sequence = seq
                    p.seekPending = false
                    p.player.pause()
                    // The position is pushed to Dart right away so the UI shows where playback
                    // stopped.
                    p.emitPosition(true)
                    result.success(null)
                }
            }
            "player.seek" -> {
                val player = findPlayer(call, result) ?: return
                // Defaults: position 0 and an exact seek.
                val ms = call.argument<Number>("ms")?.toInt() ?: 0
                val exact = call.argument<Boolean>("exact") ?: true
                val seq = call.argument<Number>("seq")?.toInt() ?: 0
                player.seekTo(ms, seq = seq, exact = exact)
                result.success(null)
            }
            "player.update" -> {
                val player = findPlayer(call, result) ?: return
                val planJson = call.argument<String>("plan")
                if (planJson == null) {
                    result.error("PLAN", "没给计划", null)
                    return
                }
                val seq = call.argument<Number>("seq")?.toInt() ?: 0
                // Both the JSON failure and the submit outcome answer through this callback.
                val replyTo = ResultCallback(this, result)
                val json = try {
                    JSONObject(planJson)
                } catch (e: Exception) {
                    replyTo.invoke(null, ExportError("PLAN", "计划不是 JSON 对象", null))
                    return
                }
                // Unlike player.load, updates never force.
                player.submit(json, seq, force = false, autoPlay = false, replyTo)
            }
            "player.snapshot" -> {
                val player = findPlayer(call, result) ?: return
                val ms: Int? = (call.argument<Number>("ms"))?.toInt()
                val replyTo = ResultCallback(this, result)
                val session = player.session
                if (session == null) {
                    replyTo.invoke(null, ExportError("PLAYER", "预览还没装好", null))
                    return
                }
                // Shared flag between the snapshot callback and the timeout task.
                val done = kotlin.jvm.internal.Ref.BooleanRef()
                // Posted below with a 5000 ms delay; it uses the same flag and reply callback, so
                // a snapshot that never renders still answers Dart.
                val timeout = TaskRunnable(done, session, replyTo, 17)
                // The snapshot callback is installed as the session's renderer before the seek or
                // redraw below, so it sees the frame that they produce.
                session.renderer = SnapshotCallback(player, done, timeout, replyTo)
                // 暂停时要「当前界面就是 ms」才能直接抓；不是就 seekTo
                val atMs = ms != null && !player.player.isPlaying && !player.seekPending && session.frameIndexAt(1000L * if (ms < 0) 0 else ms) == player.exactFrame
                // Seeks exactly to ms unless the current position already equals it; otherwise a
                // paused player just redraws so the renderer fires.
                if (ms != null && !atMs && ms.toLong() != player.currentPositionMs()) player.seekTo(ms, 0, true)
                else if (!player.player.isPlaying) player.redrawFrame()
                player.mainHandler.postDelayed(timeout, 5000L)
            }
            "player.hidden" -> {
                val player = findPlayer(call, result) ?: return
                val hidden = call.argument<List<String>>("hidden") ?: emptyList()
                val seq = call.argument<Number>("seq")?.toInt() ?: 0
                val set = hidden.toSet()
                player.hiddenLayerIds = set
                // Set on both the player and its session, so the session's setting matches the
                // player's.
                player.session?.hiddenLayerIds = set
                // seq 0 (or missing) changes only the hidden set; a positive seq also records it
                // as the last committed change tagged "patch".
                if (seq > 0) {
                    val now = SystemClock.elapsedRealtime()
                    if (seq > player.sequence) player.sequence = seq
                    player.lastCommittedSeq = seq
                    player.restoreKey = "patch"
                    player.lastEventTime = now
                }
                // A playing player shows the change on its next frame; a paused one needs an
                // explicit redraw.
                if (!player.player.isPlaying) player.redrawFrame()
                result.success(null)
            }
            "player.patch" -> {
                val player = findPlayer(call, result) ?: return
                val patch = JSONObject()
                // Only keys Dart actually sent go into the patch; a key sent as null, or a value
                // that JSONObject.wrap returns null for, becomes JSONObject.NULL.
                for (key in arrayOf("segs", "layers", "transitions", "audio", "badge", "luts")) {
                    if (call.hasArgument(key)) patch.put(key, JSONObject.wrap(call.argument<Any>(key)) ?: JSONObject.NULL)
                }
                val seq = call.argument<Number>("seq")?.toInt() ?: 0
                player.applyPatch(patch, seq, ResultCallback(this, result))
            }
            "player.audio" -> {
                val player = findPlayer(call, result) ?: return
                // A missing flag counts as unmuted, volume 1.
                player.player.volume = if (call.argument<Boolean>("muted") ?: false) 0f else 1f
                result.success(null)
            }
            "player.suspend" -> {
                val player = findPlayer(call, result) ?: return
                // A missing flag means hold on; the hold is tagged with source "dart".
                val on = call.argument<Boolean>("on") ?: true
                val seq = call.argument<Number>("seq")?.toInt() ?: 0
                if (seq > player.sequence) player.sequence = seq
                player.setHold(seq, "dart", hold = on)
                result.success(null)
            }
            "player.stats" -> {
                // 1 秒一回去 poll，共用一根 runnable；重订会作废上一根
                val player = findPlayer(call, result) ?: return
                val on = call.argument<Boolean>("on") ?: true
                // Any previous poller is removed first, so a player never has two pollers running.
                player.statsPoller?.let { player.mainHandler.removeCallbacks(it) }
                player.statsPoller = null
                if (!on) {
                    // Turning stats off clears them on both the player and its session.
                    player.frameStats = null
                    player.session?.stats = null
                } else {
                    val stats = FrameStats()
                    player.frameStats = stats
                    player.session?.stats = stats
                    val pm = player.context.getSystemService(PowerManager::class.java)
                    val callback = StatsPoller(player, stats, pm).also { player.statsPoller = it }
                    // The first poll runs one second after subscribing.
                    player.mainHandler.postDelayed(callback, 1000L)
                }
                result.success(null)
            }
            "storage" -> {
                try {
                    // Measures the filesystem holding the app's private files directory.
                    val stat = StatFs(context.filesDir.path)
                    result.success(
                        mapOf(
                            "freeBytes" to stat.availableBytes,
                            "totalBytes" to stat.totalBytes,
                        ),
                    )
                } catch (e: Exception) {
                    // A failure is still a success reply with both values 0, so Dart gets zeros
                    // instead of an error.
                    result.success(mapOf("freeBytes" to 0L, "totalBytes" to 0L))
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Shared error reply used by export parsing and recorder start.
     */
    companion object {
        @JvmStatic
        fun replyError(result: MethodChannel.Result, error: Throwable) {
            // Only ExportError carries its own code; any other throwable is reported as UNKNOWN.
            val exportError = error as? ExportError
            val code = exportError?.code ?: "UNKNOWN"
            // Message fallback: ExportError message, then the throwable's message, then toString,
            // e.g. an IllegalStateException("x") gives UNKNOWN with "x", and one with no message
            // gives its toString.
            val message = exportError?.message ?: error.message ?: error.toString()
            result.error(code, message, null)
        }
    }
}
