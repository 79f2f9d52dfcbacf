/*
 * Applies a finished compose result to a PreviewPlayer, then reports the outcome through
 * finishRequest. It either patches the new frames into the existing frame-source holder or
 * rebuilds the whole composition. The generation captured at creation is checked against the
 * player's requestId, so a result from an older request is reported as superseded instead of being
 * applied. Both paths move sequence only forward and record lastCommittedSeq. Both may also queue
 * a PreviewTask on PreviewPlayer.workExecutor for a background compose.
 */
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
    private val startedAt: Long,
    private val result: ComposeResult,
    private val params: JSONObject,
    private val plan: EditPlan,
    private val resumeMs: Long,
    private val key: String,
) : Runnable {
    override fun run() {
        // A stale generation or a released player ends the request as superseded. This is the only
        // place here that passes true as the last argument; the applied paths pass false.
        if (generation != preview.requestId || preview.released) { preview.finishRequest(generation, callback, "superseded", null, true); return }
        val holder = preview.frameSourceHolder
        // Swaps in new frames in place only when a patch is asked for and a holder exists.
        // Otherwise the composition is rebuilt.
        if (patch && holder != null) {
            // sequence never moves backward. With sequence 7 and seq 5 it stays 7, while
            // lastCommittedSeq still becomes 5.
            if (seq > preview.sequence) preview.sequence = seq
            preview.lastCommittedSeq = seq
            preview.restoreKey = "patch"
            preview.lastEventTime = startedAt
            val frames = result.frames
            val oldFrames = preview.session
            preview.session = frames
            frames.onSeek = { _: Long, frame: Int -> preview.requestSeek(frame) }
            // The identity check drops ready callbacks from frames that a later patch has already
            // replaced.
            frames.onReady = { ok -> if (frames === preview.session) preview.onFrameRendered(frames, ok) }
            frames.released = preview.player.isPlaying
            // After any seek, the last seek target in ms (times 1000) is mapped to a frame index
            // in the new frames, so the view stays at the same spot.
            if (preview.lastSeekUptime != 0L) {
                preview.targetFrame = frames.frameIndexAt(preview.lastSeekTarget * 1000L)
                frames.ready = !preview.seekExact
                frames.lastIndex = preview.targetFrame
                frames.lastSeekNanos = oldFrames?.lastSeekNanos ?: 0L
            }
            // With no previous frames or a changed fps, exactFrame and lastFallbackFrame are reset
            // to -1, since old indices would point at different times.
            if (oldFrames == null || oldFrames.plan.output.fps != frames.plan.output.fps) {
                preview.exactFrame = -1
                preview.lastFallbackFrame = -1
            }
            holder.value = frames
            // The old cache is cleared only after the holder points at the new frames.
            oldFrames?.clearCache()
            Log.i("GvPreviewPlayer", "换计划:热换(结构没变,不重建)")
            if (!preview.player.isPlaying) preview.redrawFrame()
            preview.eventSink(mapOf("type" to "player.ready", "id" to preview.textureId, "total" to preview.durationMs, "seq" to preview.sequence))
            preview.timeline = params
            // A background compose runs when loudness was skipped or the mixed audio changed.
            if (result.loudnessSkipped || result.audioPath != preview.audioPath) PreviewPlayer.workExecutor.execute(PreviewTask(preview, plan, generation, params, seq))
            preview.finishRequest(generation, callback, "live", null, false)
        } else {
            // The position is read before rebuilding. When there is no session yet, resumeMs is
            // used instead.
            val basePositionMs = if (preview.session != null) preview.playbackPositionMs() else resumeMs
            if (seq > preview.sequence) preview.sequence = seq
            preview.lastCommittedSeq = seq
            preview.restoreKey = "rebuild"
            preview.lastEventTime = startedAt
            preview.rebuildComposition(result.frames, result.composition, basePositionMs, preview.seekPending)
            preview.frameSourceHolder = result.holder
            preview.sessionKey = key
            preview.composition = result.composition
            preview.audioPath = result.audioPath
            preview.loudnessSkipped = result.loudnessSkipped
            preview.timeline = params
            // Unlike the patch path, only a skipped loudness pass starts the background compose
            // here.
            if (result.loudnessSkipped) PreviewPlayer.workExecutor.execute(PreviewTask(preview, plan, generation, params, seq))
            preview.finishRequest(generation, callback, "rebuild", null, false)
        }
    }
}
