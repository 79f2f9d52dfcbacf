package com.galmero.gv_native

import android.util.Log
import com.galmero.gv_native.engine.ComposeResult
import com.galmero.gv_native.engine.EditPlan
import org.json.JSONObject

internal class ApplyTask(
    val generation: Int,
    private val preview: PreviewPlayer,
    private val callback: PreviewCallback,
    private val patch: Boolean,
    private val seq: Int,
    private val timeMs: Long,
    private val result: ComposeResult,
    private val params: JSONObject,
    private val source: EditPlan,
    private val fallbackPosition: Long,
    private val key: String,
) : Runnable {
    override fun run() {
        // A newer request or a released preview ends this one as "superseded" and leaves the
        // preview state untouched.
        if (generation != preview.requestId || preview.released) { preview.finishRequest(generation, callback, "superseded", null, true); return }
        val effListener = preview.listener
        // Swaps in new frames in place only when a patch is asked for and a listener exists.
        // Otherwise the composition is rebuilt.
        if (patch && effListener != null) {
            // sequence only moves forward, but lastCommittedSeq takes seq even when it is lower.
            if (seq > preview.sequence) preview.sequence = seq
            preview.lastCommittedSeq = seq
            preview.restoreKey = "patch"
            preview.lastEventTime = timeMs
            val frames = result.frames
            val oldFrames = preview.session
            preview.session = frames
            frames.onSeek = { _: Long, b: Int -> preview.requestSeek(b) }
            frames.onReady = { ok -> if (frames === preview.session) preview.onFrameRendered(frames, ok) }
            frames.released = preview.player.isPlaying
            // After any seek, the new frames are placed at the last seek target, converted from ms
            // to µs: 1500 ms becomes 1,500,000 µs.
            if (preview.lastSeekUptime != 0L) {
                preview.targetFrame = frames.frameIndexAt(preview.lastSeekTarget * 1000L)
                frames.ready = !preview.seekExact
                frames.lastIndex = preview.targetFrame
                frames.lastTimeUs = oldFrames?.lastTimeUs ?: 0L
            }
            // Cached frame indices are only kept when the frame rate is unchanged. Otherwise they
            // reset to -1.
            if (oldFrames == null || oldFrames.source.output.fps != frames.source.output.fps) {
                preview.exactFrame = -1
                preview.lastFallbackFrame = -1
            }
            effListener.value = frames
            // The old cache is cleared only after the listener points at the new frames.
            oldFrames?.clearCache()
            Log.i("GvPreviewPlayer", "换计划:热换(结构没变,不重建)")
            if (!preview.player.isPlaying) preview.redrawFrame()
            preview.eventSink(mapOf("type" to "player.ready", "id" to preview.textureId, "total" to preview.totalFrames, "seq" to preview.sequence))
            preview.timeline = params
            // A background compose runs when the debug overlay is on or the label changed.
            if (result.debugOverlay || result.label != preview.label) PreviewPlayer.workExecutor.execute(PreviewTask(preview, source, generation, params, seq))
            preview.finishRequest(generation, callback, "live", null, false)
        } else {
            // The position is read before the rebuild. Without a session, the caller's fallback
            // position is used.
            val basePositionMs = if (preview.session != null) preview.playbackPositionMs() else fallbackPosition
            if (seq > preview.sequence) preview.sequence = seq
            preview.lastCommittedSeq = seq
            preview.restoreKey = "rebuild"
            preview.lastEventTime = timeMs
            preview.rebuildComposition(result.frames, result.composition, basePositionMs, preview.seekPending)
            preview.listener = result.holder
            preview.sessionKey = key
            preview.composition = result.composition
            preview.label = result.label
            preview.debugOverlay = result.debugOverlay
            preview.timeline = params
            if (result.debugOverlay) PreviewPlayer.workExecutor.execute(PreviewTask(preview, source, generation, params, seq))
            preview.finishRequest(generation, callback, "rebuild", null, false)
        }
    }
}
