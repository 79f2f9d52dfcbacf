/*
 * Runs one of three preview jobs on a PreviewPlayer, chosen by the constructor that built it:
 * reporting a load error, composing in the background, or installing that background result. Kind
 * 1 composes the plan with a PreviewCancelCheck tied to the generation and prepares the session at
 * the current player position. It then posts a kind 2 task with the same params and seq to
 * mainHandler. Kind 2 installs the new composition only if the request is still current and the
 * audio changed or loudness had been skipped.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.findExportError
import android.util.Log
import com.galmero.gv_native.engine.ComposeResult
import com.galmero.gv_native.engine.EditPlan
import com.galmero.gv_native.engine.MediaComposer
import org.json.JSONObject

/**
 * payload and extra hold, per kind: the callback and the error, the plan and the params, or the
 * params and the compose result.
 */
internal class PreviewTask private constructor(private val kind: Int, private val session: PreviewPlayer, private val generation: Int, private val seq: Int, private val payload: Any?, val extra: Any?) : Runnable {
    constructor(session: PreviewPlayer, generation: Int, callback: PreviewCallback, error: Throwable, seq: Int) : this(0, session, generation, seq, callback, error)

    constructor(session: PreviewPlayer, plan: EditPlan, generation: Int, params: JSONObject, seq: Int) : this(1, session, generation, seq, plan, params)

    constructor(generation: Int, session: PreviewPlayer, params: JSONObject, result: ComposeResult, seq: Int) : this(2, session, generation, seq, params, result)

    override fun run() {
        when (kind) {
            0 -> {
                // A released player gets no callback at all, unlike the superseded case below.
                if (session.released) return
                val callback = payload as PreviewCallback
                if (generation != session.requestId) {
                    session.finishRequest(generation, callback, "superseded", null, true)
                    return
                }
                val t = extra as Throwable
                val pe = findExportError(t)
                // A CANCELLED error is neither logged nor sent as a player.error event, but
                // finishRequest still receives the throwable.
                if (pe?.code != "CANCELLED") {
                    Log.e("GvPreviewPlayer", "预览加载失败", t)
                    session.eventSink(mapOf("type" to "player.error", "id" to session.textureId, "code" to (pe?.code ?: "PLAYER"), "message" to (pe?.message ?: t.message ?: "预览出错"), "seq" to this.seq))
                }
                session.finishRequest(generation, callback, null, t, false)
            }

            1 -> {
                val plan = payload as EditPlan
                val params = extra as JSONObject
                try {
                    val composeResult = MediaComposer.compose(session.appContext, plan, true, PreviewCancelCheck(generation, session), true)
                    session.prepareSession(composeResult.frames, session.player.getCurrentPosition())
                    session.mainHandler.post(PreviewTask(generation, session, params, composeResult, seq))
                } catch (failure: Throwable) {
                    // Failures are only logged. No event or callback follows, so the current
                    // preview stays as it was.
                    val pe = findExportError(failure)
                    if (pe?.code != "CANCELLED") Log.w("GvPreviewPlayer", "后台混音失败", failure)
                }
            }

            else -> {
                // timeline is compared by identity, so a newer params object set by a later
                // ApplyTask makes this result stale even within the same generation.
                val stale = generation != session.requestId || session.released || session.timeline !== payload
                val result = extra as ComposeResult
                val frames = result.frames
                // A stale result, or one whose audio matches a session that did not skip loudness,
                // only frees its frame cache.
                if (stale) frames.clearCache()
                else if (result.audioPath == session.audioPath && !session.loudnessSkipped) frames.clearCache()
                else {
                    Log.i("GvPreviewPlayer", "换计划:声音混好了,换上(画面不动)")
                    val position = session.playbackPositionMs()
                    // Playback resumes after the rebuild if it was playing or a seek is pending.
                    val resume = session.seekPending || session.player.isPlaying
                    val newComposition = result.composition
                    session.rebuildComposition(frames, newComposition, position, resume)
                    session.frameSourceHolder = result.holder
                    session.composition = newComposition
                    session.audioPath = result.audioPath
                    session.loudnessSkipped = false
                    // Commits seq unless a newer one was committed meanwhile.
                    if (seq >= session.lastCommittedSeq) {
                        session.lastCommittedSeq = seq
                        // restoreKey is cleared only when this seq is the one committed.
                        session.restoreKey = ""
                    }
                }
            }
        }
    }
}
