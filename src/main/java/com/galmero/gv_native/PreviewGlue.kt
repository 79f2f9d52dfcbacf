/*
 * Holds the pieces that drive a preview player: a worker task that composes a plan, the cancel
 * check it polls, a per-vsync position callback and a surface lifecycle hook. A build ends by
 * posting to the player's main handler either an ApplyTask with the result or, for any Throwable,
 * a PreviewTask with the error.
 */
package com.galmero.gv_native

import android.view.Choreographer
import io.flutter.view.TextureRegistry
import org.json.JSONObject
import com.galmero.gv_native.engine.LayerUtils
import com.galmero.gv_native.engine.MediaComposer
import com.galmero.gv_native.engine.MediaUtils

/**
 * Builds a preview request on the work executor: parses the plan, hot-swaps or rebuilds against
 * [sessionKey], composes and posts the result back to the player.
 */
class PreviewBuildTask(
    private val json: JSONObject,
    private val force: Boolean,
    private val sessionKey: String?,
    private val autoPlay: Boolean,
    private val player: PreviewPlayer,
    private val resumeMs: Long,
    private val requestId: Int,
    private val callback: PreviewCallback,
    private val seq: Int,
    private val startedAt: Long,
) : Runnable {
    override fun run() {
        try {
            val plan = MediaUtils.parsePlan(json)
            val key = LayerUtils.cacheKey(plan)
            // 先出画面：这次不量响度，ApplyTask 见 loudnessSkipped 再在后台混一遍完整的声音。
            val result = MediaComposer.compose(player.appContext, plan, true, PreviewCancelCheck(requestId, player), false)
            player.prepareSession(result.frames, resumeMs)
            // The hot-swap flag given to ApplyTask is true only when force is off and the plan's
            // cache key equals sessionKey.
            player.mainHandler.post(
                ApplyTask(requestId, player, callback, !force && key == sessionKey, seq, startedAt, result, json, plan, resumeMs, key),
            )
        } catch (t: Throwable) {
            player.mainHandler.post(PreviewTask(player, requestId, callback, t, seq))
        }
    }
}

/** Whether a preview compose should stop: a newer request came or the player is gone. */
class PreviewCancelCheck(private val generation: Int, private val player: PreviewPlayer) : () -> Boolean {
    override fun invoke(): Boolean = generation != player.requestId || player.released
}

/** Sends the playback position once per vsync while the player lives. */
class PositionFrameCallback(private val player: PreviewPlayer) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Returning without reposting ends the per-frame loop once the player is released.
        if (player.released) return
        player.emitPosition(false)
        Choreographer.getInstance().postFrameCallback(this)
    }
}

/** Re-attaches the player to Flutter's surface when the surface is recreated, and lets go when it is cleaned up. */
class SurfaceHoldCallback(private val player: PreviewPlayer) : TextureRegistry.SurfaceProducer.Callback {
    /**
     * A new surface ends the "surface" hold and cleanup starts it, through the same setHold that
     * the export uses.
     */
    override fun onSurfaceAvailable() = player.setHold(0, "surface", false)

    override fun onSurfaceCleanup() = player.setHold(0, "surface", true)
}
