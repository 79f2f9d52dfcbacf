/*
 * Shows an edit timeline in a Flutter texture through a media3 CompositionPlayer, and reports
 * progress to Dart through eventSink maps ("player.ready", "player.position", "player.frame").
 * submit and applyPatch queue a PreviewBuildTask on one shared worker thread. rebuildComposition
 * then installs a FrameSource and Composition, sizes the surface and prepares the player. Seeks
 * pass through seekTo, which may reuse the frame already on screen, queue behind an unsettled seek
 * for up to 400 ms, or call seekFrame. onFrameRendered, or a 1500 ms fallback timer, settles each
 * seek and replays any queued one. While any hold reason is set, the player is released; it is
 * rebuilt at the saved position when the last reason clears.
 */
package com.galmero.gv_native

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import androidx.media3.common.util.Size
import androidx.media3.transformer.Composition
import androidx.media3.transformer.CompositionPlayer
import com.galmero.gv_native.engine.EditPlan
import com.galmero.gv_native.engine.ExportListener
import com.galmero.gv_native.engine.FrameSource
import com.galmero.gv_native.engine.FrameStats
import com.galmero.gv_native.engine.LayerUtils
import com.galmero.gv_native.engine.TaskScheduler
import com.galmero.gv_native.engine.FrameSourceHolder
import com.galmero.gv_native.engine.TextureCache
import app.widget.NamedThreadFactory
import io.flutter.view.TextureRegistry
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Registers itself in TaskScheduler.listeners at construction as an ExportListener, and release
 * removes it under the same lock.
 */
class PreviewPlayer(
    internal val context: Context,
    registry: TextureRegistry,
    internal val eventSink: EventSink,
) : ExportListener {

    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Its id is the Flutter texture id; its surface is handed to the player on every rebuild and
     * resized only when the plan's scaled size changes.
     */
    internal val surfaceProducer: TextureRegistry.SurfaceProducer = registry.createSurfaceProducer()
    val textureId: Long = surfaceProducer.id()

    /**
     * A var because setHold releases the player and swaps in a fresh one.
     */
    internal var player: CompositionPlayer = createPlayer()
    internal var session: FrameSource? = null
    /**
     * Each instance's cache joins the shared TextureCache.registry under that registry's lock.
     */
    internal val textureCache = TextureCache().also {
        synchronized(TextureCache.registry) { TextureCache.registry.add(it) }
    }
    var frameStats: FrameStats? = null
    /**
     * Posted to the Choreographer in init and removed in release.
     */
    internal val frameCallback = PositionFrameCallback(this)
    var statsPoller: Runnable? = null

    var composition: Composition? = null
    @Volatile var sessionKey: String? = null
    var timeline: JSONObject? = null
    var loudnessSkipped = false
    var lastBuildAt = 0L
    var lastPlan: EditPlan? = null
    var planId: String? = null

    /** 当前帧来源的持有者（渲染效果从它取帧来源），与最近一次合成的声音版本。 */
    var frameSourceHolder: FrameSourceHolder? = null
    var audioPath: String? = null
    var lastEventTime = 0L
    val appContext: Context get() = context

    var renderEnabled = true
    var hiddenLayerIds: Set<String> = emptySet()
    internal var durationMs = 0
    internal var videoWidth = 0
    internal var videoHeight = 0

    /**
     * -1 never matches a clamped position, so the next emitPosition always sends an event.
     */
    internal var lastPositionMs = -1
    internal var lastPlaying = false
    /**
     * These three are written by emitPosition and marked volatile so other threads read fresh
     * values.
     */
    @Volatile internal var positionMs = 0.0
    @Volatile internal var isPlayingCached = false
    @Volatile internal var lastPositionNanos = 0L
    /**
     * The highest seq of a seek not yet settled, or -1 when none is pending; lastCommittedSeq
     * holds the highest settled one.
     */
    internal var pendingSeq = -1
    internal var lastCommittedSeq = -1
    /**
     * Uptime of the last seekFrame; 0 means no seek is waiting for its frame, which lets seekTo
     * skip queuing.
     */
    internal var lastSeekUptime = 0L
    internal var lastSeekTarget = 0
    internal var sequence = 0
    /**
     * Bumped whenever a seek settles or the session or hold changes, so an older 1500 ms fallback
     * timer sees a mismatch and does nothing.
     */
    internal var seekGeneration = 0
    internal var targetFrame = -1
    /**
     * The wrapped callback of the newest submit; requestId counts submits and lets finishRequest
     * drop results of older builds.
     */
    internal var pendingRequest: ((String?, Throwable?) -> Unit)? = null
    internal var requestId = 0
    internal var released = false
    internal var restoreKey = ""
    /**
     * Playback is held while this set is non-empty; several reasons may overlap.
     */
    internal val holdReasons = HashSet<String>()
    internal var holdPositionMs = 0L
    internal var wasPlayingBeforePause = false
    var seekPending = false
    internal var lastSeekExact = false
    // 上次 1500ms 兜底时没画出的目标帧
    internal var lastFallbackFrame = -1

    internal var seekExact = false
    /**
     * At most one seek waits here; a newer one replaces it but keeps the larger seq.
     */
    internal var queuedSeek: PendingSeek? = null

    // 精确 seek 缓存:屏幕上已画出的那一帧
    internal var exactFrame = -1
    internal var seekCount = 0
    internal var exactSeekCount = 0

    /**
     * While >= 0 and the player is paused, currentPositionMs reports this instead of the player's
     * position, since a reused exact seek never moves the player.
     */
    internal var exactSeekMs = -1

    init {
        surfaceProducer.setCallback(SurfaceHoldCallback(this))
        Choreographer.getInstance().postFrameCallback(frameCallback)
        synchronized(TaskScheduler.lock) { TaskScheduler.listeners.add(this) }
    }

    /**
     * Installs a built session and starts the player at seekMs, then replays any seek queued while
     * the build ran.
     */
    fun rebuildComposition(
        source: FrameSource,
        comp: Composition,
        seekMs: Long,
        playWhenReady: Boolean,
    ) {
        // A hold's end rebuilds on the session it already has, which stays in use.
        session?.takeIf { it !== source }?.recycle()
        session = source.also {
            // The identity check drops ready callbacks from a source that has since been replaced.
            it.onReady = { ok -> if (source === session) onFrameRendered(it, ok) }
        }
        lastSeekUptime = 0L
        // A new generation cancels the pending fallback timer, and any pending seq counts as
        // committed because the rebuild supersedes that seek.
        seekGeneration++
        if (pendingSeq > lastCommittedSeq) lastCommittedSeq = pendingSeq
        pendingSeq = -1
        // The queued seek is taken before the state reset and handled after the player is
        // prepared.
        val queued = queuedSeek
        queuedSeek = null
        exactFrame = -1
        lastFallbackFrame = -1
        exactSeekMs = -1
        val w = source.plan.scaledWidth
        val h = source.plan.scaledHeight
        if (w != videoWidth || h != videoHeight) {
            videoWidth = w
            videoHeight = h
            surfaceProducer.setSize(w, h)
        }
        player.setVideoSurface(surfaceProducer.surface, Size(w, h))

        // The length in milliseconds: 300 frames at 30 fps gives 300 * 1000 / 30 = 10000.
        durationMs = (source.frameMap.frameCount() * 1_000.0 / source.plan.output.fps).roundToInt()
        val lastFrame = max(0, source.frameMap.frameCount() - 1)
        // Clamped to the last frame's start: 300 frames at 30 fps gives 299 * 1000 / 30 = 9966, so
        // a request of 12000 starts at 9966 and a negative one at 0.
        val targetMs = seekMs.coerceIn(0L, (lastFrame * 1_000.0 / source.plan.output.fps).toLong())
        Log.i(
            TAG,
            "换计划:重建 Composition," +
                "从 ${targetMs}ms ${if (playWhenReady) "接着播" else "停着"}"
        )
        player.setComposition(comp, targetMs)
        player.prepare()
        player.playWhenReady = playWhenReady
        // Forces the next position event even if the millisecond value is unchanged.
        lastPositionMs = -1
        eventSink(
            mapOf(
                "type" to "player.ready",
                "id" to textureId,
                "total" to durationMs,
                "seq" to sequence,
            )
        )
        // 拼装窗口里积压的最后一发 seek 在这里补上
        if (queued != null) {
            // A queued seek at the start position needs no real seek, only its seq committed; any
            // other target goes through seekFrame.
            if (queued.ms.toLong() == targetMs) queued.seq.let { if (it > lastCommittedSeq) lastCommittedSeq = it }
            else seekFrame(source, queued.ms, queued.exact, queued.seq)
        }
    }

    // ── 精确 seek ──────────────────────────────

    fun emitFrame(seq: Int, frameIndex: Int, source: FrameSource) {
        // Frame 45 at 30 fps gives 1500 ms; a negative index, such as targetFrame before any seek,
        // reports 0.
        val ms = max(0, frameIndex).let { frame ->
            (frame * 1_000.0 / source.plan.output.fps).roundToInt()
        }
        eventSink(
            mapOf(
                "type" to "player.frame",
                "id" to textureId,
                "seq" to seq,
                "ms" to ms,
            )
        )
    }

    fun currentPositionMs(): Long =
        if (exactSeekMs >= 0 && !player.isPlaying) exactSeekMs.toLong() else player.currentPosition

    fun finishRequest(
        id: Int,
        callback: (String?, Throwable?) -> Unit,
        status: String?,
        error: Throwable?,
        force: Boolean,
    ) {
        // The current pending request always runs and is cleared; any other callback runs only
        // when forced or when its id is still the newest.
        val shouldRun = if (pendingRequest === callback) {
            pendingRequest = null
            true
        } else {
            force || id == requestId
        }
        if (shouldRun) callback(status, error)
    }

    fun redrawFrame() {
        try {
            // Failures are logged and ignored, so a seek to the current position never throws.
            player.experimentalRedrawLastFrame()
        } catch (e: Exception) {
            Log.w(TAG, "重画当前帧失败", e)
        }
    }

    fun emitPosition(force: Boolean) {
        if (session == null || released) return
        val position = playbackPositionMs()
        val ms = position.toInt().let { if (it < 0) 0 else it }
        val playing = player.isPlaying
        lastPositionNanos = System.nanoTime()
        // Negative player positions are clamped to 0 for both the event and the cached value.
        positionMs = position.toDouble().let { if (it < 0.0) 0.0 else it }
        isPlayingCached = playing
        // Unforced calls send only when the millisecond value or the playing state changes.
        if (force || ms != lastPositionMs || playing != lastPlaying) {
            lastPositionMs = ms
            lastPlaying = playing
            eventSink(
                mapOf(
                    "type" to "player.position",
                    "id" to textureId,
                    "ms" to ms,
                    "playing" to playing,
                    "seq" to sequence,
                )
            )
        }
    }

    fun onFrameRendered(source: FrameSource, ok: Boolean) {
        // Late callbacks from a replaced source, or after release, are ignored.
        if (source !== session || released) return

        // 一帧出来了,这发 seek 就落地
        lastSeekUptime = 0L
        seekGeneration++

        val renderSeq = pendingSeq
        // Only seqs above 0 get a frame event; seq 0 or -1 settles silently.
        if (renderSeq > 0) {
            emitFrame(renderSeq, targetFrame, source)
            pendingSeq = -1
        }

        if (ok) {
            // Remembers the exact frame only for a successful exact seek while paused, so seekTo
            // can later skip a seek to that same frame.
            if (seekExact && !seekPending && !player.isPlaying) exactFrame = targetFrame
        } else {
            // 1500ms 兜底:没画出目标帧
            Log.i(
                TAG,
                "seek 兜底:1500ms 没画出第 $targetFrame 帧,照样回 frame"
            )
            // Records the fallback target and whether that seek was exact.
            lastFallbackFrame = targetFrame
            lastSeekExact = seekExact
        }

        // Now that this seek has settled, the queued one runs straight away.
        val q = queuedSeek
        if (q != null) {
            queuedSeek = null
            seekFrame(source, q.ms, q.exact, q.seq)
        }
    }

    fun createPlayer(): CompositionPlayer {
        // Built on the main looper; the listener gets both this and the new player instance, so
        // each player's listener refers to its own player.
        return CompositionPlayer.Builder(context)
            .setLooper(Looper.getMainLooper())
            .experimentalSetEnableReplayableCache(true)
            .build()
            .also { it.addListener(PreviewPlayerListener(this, it)) }
    }

    fun submit(
        source: JSONObject,
        seq: Int,
        force: Boolean,
        autoPlay: Boolean,
        callback: (String?, Throwable?) -> Unit,
    ) {
        // The id is taken before the build so finishRequest can tell whether its result is still
        // the newest.
        val id = ++requestId

        // 回调只交付一次
        var delivered = false
        // The wrapper lets either the "superseded" call or the build's result reach the caller,
        // but never both.
        val current: (String?, Throwable?) -> Unit = { status, error ->
            if (!delivered) {
                delivered = true
                callback(status, error)
            }
        }

        // The previous request is told "superseded" before it is replaced.
        pendingRequest?.invoke("superseded", null)
        pendingRequest = current

        val startedAt = SystemClock.elapsedRealtime()
        // While held this is the hold position, otherwise the player position; with no session the
        // build starts from 0.
        val resumeMs = if (session != null) playbackPositionMs() else 0L
        val key = sessionKey
        // One worker thread, so builds run one at a time in submit order.
        workExecutor.execute(
            PreviewBuildTask(
                source, force, key, autoPlay, this,
                resumeMs, id, current, seq, startedAt,
            )
        )
    }

    fun release() {
        // Idempotent: a second call returns at once.
        if (released) return
        released = true

        // Bumping requestId makes finishRequest drop unforced results of builds still in flight.
        requestId++
        pendingRequest?.invoke("superseded", null)
        pendingRequest = null
        statsPoller?.let { mainHandler.removeCallbacks(it) }
        synchronized(TaskScheduler.lock) { TaskScheduler.listeners.remove(this) }
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        textureCache.released = true
        // Errors from releasing the player are swallowed so the rest of the teardown still runs.
        try {
            player.release()
        } catch (_: Exception) {
        }
        session?.recycle()
        surfaceProducer.release()
        // composition and frameStats are cleared two seconds later on the main thread.
        mainHandler.postDelayed({
            composition = null
            frameStats = null
        }, 2_000L)
    }

    // 增量改参数:在上一份时间轴上合并补丁,合并不了就要求重建
    fun applyPatch(patch: JSONObject, seq: Int, callback: (String?, Throwable?) -> Unit) {
        val base = timeline
        // With no earlier timeline there is nothing to patch onto, so the caller is told to
        // rebuild.
        if (base == null) {
            callback("rebuild", null)
            return
        }
        // Works on a deep copy made through the JSON string, so a failed merge leaves timeline
        // untouched.
        val next = JSONObject(base.toString())
        val segments = next.optJSONArray("segments")
        // Any return@patch null aborts the whole merge and ends in "rebuild".
        val merged: JSONObject? = if (segments == null) null else run patch@{
            // Segments indexed by string id; on a duplicate id the later segment wins.
            val byId = HashMap<String, JSONObject>()
            for (i in 0 until segments.length()) {
                val seg = segments.optJSONObject(i) ?: continue
                val id = seg.opt("id") as? String
                if (id != null) byId[id] = seg
            }

            val luts = patch.optJSONObject("luts")
            // LUTs are merged before segments so a new look.lut can name a key added in the same
            // patch.
            if (luts != null) {
                val target = next.optJSONObject("luts") ?: JSONObject().also { next.put("luts", it) }
                for (key in luts.keys()) {
                    val path = luts.opt(key) as? String
                    // A missing or empty LUT path cannot be patched.
                    if (path == null || path.isEmpty()) return@patch null
                    target.put(key, path)
                }
            }

            val segs = patch.optJSONObject("segs")
            if (segs != null) {
                val lutTable = next.optJSONObject("luts")
                for (id in segs.keys()) {
                    val seg = byId[id] ?: return@patch null
                    val fields = segs.optJSONObject(id) ?: return@patch null
                    for (field in fields.keys()) {
                        // Only fields listed in LayerUtils.EFFECT_KINDS can be patched. A JSON null
                        // removes the field.
                        if (!LayerUtils.EFFECT_KINDS.contains(field)) return@patch null
                        val value = fields.opt(field)
                        if (value != null && value != JSONObject.NULL) seg.put(field, value) else seg.remove(field)
                    }
                    // A look.lut that is not a String, or not a key of the luts table, forces a
                    // rebuild.
                    val lut = (fields.opt("look") as? JSONObject)?.opt("lut")
                    if (lut != null && lut != JSONObject.NULL &&
                        (lut !is String || lutTable == null || !lutTable.has(lut))
                    ) return@patch null
                }
            }

            val layers = patch.optJSONObject("layers")
            if (layers != null) {
                for (id in layers.keys()) {
                    val value = layers.opt(id)
                    if (value != null && value != JSONObject.NULL) {
                        val layer = value as? JSONObject ?: return@patch null
                        val segValue = layer.opt("seg")
                        // "seg" must be a string or absent; with no seg the layer goes into the
                        // top-level overlays array.
                        val segId: String? = if (segValue != null && segValue != JSONObject.NULL) {
                            segValue as? String ?: return@patch null
                        } else {
                            null
                        }
                        val target: JSONArray
                        if (segId == null) {
                            target = next.optJSONArray("overlays") ?: JSONArray().also { next.put("overlays", it) }
                        } else {
                            val seg = byId[segId] ?: return@patch null
                            target = seg.optJSONArray("layers") ?: JSONArray().also { seg.put("layers", it) }
                        }
                        // The stored layer drops "seg" and takes the patch key as its id.
                        val copy = JSONObject(layer.toString())
                        copy.remove("seg")
                        copy.put("id", id)
                        val found = LayerUtils.findLayerLocation(next, segments, id)
                        // A layer already in the target array is replaced in place, keeping its
                        // order; otherwise it moves from its old array and is appended.
                        if (found != null && found.first === target) {
                            found.first.put(found.second, copy)
                            continue
                        }
                        found?.let { it.first.remove(it.second) }
                        target.put(copy)
                        continue
                    }
                    // null 表示删掉这个图层
                    val found = LayerUtils.findLayerLocation(next, segments, id)
                    // Deleting an id that is not found changes nothing.
                    found?.let { it.first.remove(it.second) }
                }
            }

            val transitions = patch.optJSONObject("transitions")
            if (transitions != null) {
                val list = next.optJSONArray("transitions") ?: return@patch null
                for (key in transitions.keys()) {
                    // Keys are indices into the transitions array: "2" is the third entry;
                    // non-numeric or out-of-range keys force a rebuild.
                    val index = key.toIntOrNull() ?: return@patch null
                    val transition = list.optJSONObject(index) ?: return@patch null
                    val type = transitions.optJSONObject(key)?.opt("type") as? String
                    // 硬切和转场之间互换要重建
                    if (type == null || (type == "cut") != (transition.opt("type") == "cut")) return@patch null
                    transition.put("type", type)
                }
            }

            val audio = patch.optJSONObject("audio")
            if (audio != null) {
                // The audio object is created when absent, though bgm and tracks must already
                // exist.
                val targetAudio = next.optJSONObject("audio") ?: JSONObject().also { next.put("audio", it) }
                val orig = audio.optJSONObject("orig")
                if (orig != null) {
                    for (id in orig.keys()) {
                        val seg = byId[id] ?: return@patch null
                        val segOrig = seg.optJSONObject("orig") ?: JSONObject().also { seg.put("orig", it) }
                        val fields = orig.optJSONObject(id) ?: return@patch null
                        for (field in fields.keys()) {
                            // Original-audio fields are copied as given, without a field check.
                            segOrig.put(field, fields.opt(field))
                        }
                    }
                }
                val bgm = audio.optJSONObject("bgm")
                if (bgm != null) {
                    val targetBgm = targetAudio.optJSONObject("bgm") ?: return@patch null
                    for (field in bgm.keys()) {
                        // Only volume, fadeIn and fadeOut may change on the background music.
                        if (!setOf("volume", "fadeIn", "fadeOut").contains(field)) return@patch null
                        targetBgm.put(field, bgm.opt(field))
                    }
                }
                val tracks = audio.optJSONObject("tracks")
                if (tracks != null) {
                    val trackList = targetAudio.optJSONArray("tracks") ?: return@patch null
                    for (id in tracks.keys()) {
                        var matched = false
                        // Every track with a matching id is updated; an id matching none forces a
                        // rebuild.
                        for (i in 0 until trackList.length()) {
                            val track = trackList.optJSONObject(i) ?: continue
                            if (track.opt("id") == id) {
                                val fields = tracks.optJSONObject(id) ?: return@patch null
                                for (field in fields.keys()) {
                                    if (!setOf("volume", "fadeIn", "fadeOut", "duck").contains(field)) return@patch null
                                    track.put(field, fields.opt(field))
                                }
                                matched = true
                            }
                        }
                        if (!matched) return@patch null
                    }
                }
                val duck = audio.optJSONObject("duck")
                if (duck != null) {
                    // The duck settings are replaced whole, not merged.
                    targetAudio.put("duck", duck)
                }
            }

            val badge = patch.opt("badge")
            if (badge != null) {
                // A JSON null badge removes it; any other value replaces it.
                if (badge == JSONObject.NULL) next.remove("badge") else next.put("badge", badge)
            }
            next
        }
        if (merged == null) {
            callback("rebuild", null)
            return
        }
        // The merged timeline goes through the normal build path, unforced and with autoPlay set.
        submit(merged, seq, false, true, callback)
    }

    /**
     * Copies this player's render flags, cache and stats onto the source, then asks for photos
     * near the start frame.
     */
    fun prepareSession(source: FrameSource, ms: Long) {
        source.renderEnabled = renderEnabled
        source.hiddenLayerIds = hiddenLayerIds
        source.textureCache = textureCache
        source.stats = frameStats
        // Milliseconds become microseconds here: 2000 ms gives 2,000,000.
        val frame = source.frameIndexAt(ms * 1_000L)
        for ((index, _) in source.frameMap.bindingsAt(frame)) {
            // Each bound index and the one after it are requested.
            source.photoLoader.requestPhoto(index)
            source.photoLoader.requestPhoto(index + 1)
        }
    }

    /** 按帧号重新定位（热换后帧来源变了），沿用当前序号。 */
    fun requestSeek(frame: Int) {
        val fps = session?.plan?.output?.fps ?: return
        // Frame 45 at 30 fps seeks to 1500 ms, exact; with no session nothing happens.
        seekTo((frame * 1000L / fps).toInt(), sequence, true)
    }

    fun seekTo(ms: Int, seq: Int, exact: Boolean) {
        val source = session ?: return
        // sequence keeps the highest seq ever seen.
        if (seq > sequence) sequence = seq
        val target = if (ms < 0) 0 else ms
        // While held, only the target and seq are kept; the resume rebuild starts there.
        if (holdReasons.isNotEmpty()) {
            // 挂起中:只记位置,不 seek
            holdPositionMs = target.toLong()
            if (seq > pendingSeq) pendingSeq = seq
            emitPosition(force = true)
            return
        }

        // Reuse needs a settled, unqueued exact seek while paused whose target maps to the frame
        // already on screen.
        val canReuseExact = exact &&
            exactFrame >= 0 &&
            pendingSeq <= lastCommittedSeq &&
            lastSeekUptime == 0L &&
            queuedSeek == null &&
            !seekPending &&
            !player.isPlaying &&
            source.frameIndexAt(target * 1_000L) == exactFrame
        if (canReuseExact) {
            // 目标就是屏幕上那一帧:不真 seek,只回报位置
            exactSeekMs = target
            val saved = ++exactSeekCount
            Log.i(
                TAG,
                "精确 seek 到屏幕上那一帧(第 $exactFrame 帧):不真去 seek(跳过 $saved 次 / 真 seek $seekCount 次)"
            )
            if (seq > 0) emitFrame(seq, exactFrame, source)
            emitPosition(force = true)
            return
        }
        // 上一发 seek 还没落地且不到 400ms:先排队
        val lastUptime = lastSeekUptime
        // After a real seek at uptime 10000, a seekTo at 10250 queues; one at 10450 proceeds even
        // if the first never drew.
        if (lastUptime != 0L && SystemClock.uptimeMillis() - lastUptime < 400L) {
            val queuedSeq = queuedSeek?.seq ?: 0
            val preservedSeq = max(seq, queuedSeq)
            queuedSeek = PendingSeek(target, exact, preservedSeq)
            return
        }

        // A direct seek absorbs any queued seek's seq so that seq is not lost.
        val queuedSeq = queuedSeek?.seq ?: 0
        val preservedSeq = max(seq, queuedSeq)
        queuedSeek = null
        seekFrame(source, target, exact, preservedSeq)
    }

    /**
     * Acts only when the set flips between empty and non-empty; adding a reason twice or removing
     * an absent one does nothing.
     */
    fun setHold(seq: Int, reason: String, hold: Boolean) {
        if (released) return
        val wasHeld = holdReasons.isNotEmpty()
        if (hold) holdReasons.add(reason) else holdReasons.remove(reason)
        val nowHeld = holdReasons.isNotEmpty()
        if (wasHeld == nowHeld) return

        if (nowHeld) {
            holdPositionMs = currentPositionMs()
            // A seek still pending counts as playing, so the resume rebuild starts playing again.
            wasPlayingBeforePause = seekPending || player.isPlaying
            // A queued seek's target wins over the current position, and its seq stays pending.
            queuedSeek?.let { holdPositionMs = it.ms.toLong(); it.seq.let { n -> if (n > pendingSeq) pendingSeq = n } }
            queuedSeek = null
            lastSeekUptime = 0L
            seekGeneration++
            exactFrame = -1
            lastFallbackFrame = -1
            exactSeekMs = -1
            Log.i(
                TAG,
                "挂起:放掉播放器和解码器(在 ${holdPositionMs}ms)"
            )
            textureCache.stopped = true
            try {
                player.release()
            } catch (_: Exception) {
            }
            // The fresh player has no composition until the hold ends and rebuildComposition sets
            // one.
            player = createPlayer()
        } else {
            textureCache.stopped = false
            val comp = composition
            val source = session
            // Without a built session or composition, clearing the hold only lets the texture
            // cache run again.
            if (comp != null && source != null) {
                val targetMs = holdPositionMs
                val wasPlaying = wasPlayingBeforePause
                Log.i(
                    TAG,
                    "恢复:在 ${targetMs}ms 重建"
                )
                // Reuses the current session, which rebuildComposition does not recycle because it
                // is the same object.
                rebuildComposition(source, comp, targetMs, wasPlaying)
                if (seq > lastCommittedSeq) lastCommittedSeq = seq
                restoreKey = ""
            }
        }
    }

    /**
     * Performs the real seek and arms a 1500 ms fallback that settles it even if no frame arrives.
     */
    fun seekFrame(source: FrameSource, ms: Int, exact: Boolean, seq: Int) {
        lastSeekUptime = SystemClock.uptimeMillis()
        seekCount++
        exactSeekMs = -1
        exactFrame = -1
        lastFallbackFrame = -1
        lastSeekTarget = ms
        targetFrame = source.frameIndexAt(ms * 1_000L)
        seekExact = exact
        if (seq > pendingSeq) pendingSeq = seq
        val g = ++seekGeneration
        // Exact seeks clear source.ready and disable scrubbing mode; inexact ones keep ready and
        // scrub.
        source.ready = !exact
        source.lastIndex = targetFrame
        source.lastSeekNanos = System.nanoTime()
        player.setScrubbingModeEnabled(!exact)

        // A paused player already at ms only redraws, since seeking to the same spot may produce
        // no new frame.
        if (!player.isPlaying && ms.toLong() == player.currentPosition) {
            redrawFrame()
        } else {
            player.seekTo(ms.toLong())
        }

        // 1.5s 内没画出目标帧 → 照样按落地处理
        mainHandler.postDelayed({
            // Fires only if no later seek, settle, rebuild or hold has bumped the generation
            // since.
            if (g == seekGeneration) session?.let { onFrameRendered(it, false) }
        }, 1_500L)

        // 立即发 position
        emitPosition(force = true)
    }

    fun playbackPositionMs(): Long =
        if (holdReasons.isNotEmpty()) holdPositionMs else currentPositionMs()

    internal data class PendingSeek(val ms: Int, val exact: Boolean, val seq: Int)

    companion object {
        private const val TAG = "GvPreviewPlayer"

        // Both executors are single threads shared by every PreviewPlayer instance.
        val workExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(2))
        val seekExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(3))
    }
}
