package app.export2

import android.view.Choreographer
import io.flutter.view.TextureRegistry
import org.json.JSONObject

/**
 * Builds a preview request on the work executor: parses the plan, hot-swaps or rebuilds against
 * [sessionKey], composes and posts the result back to the player.
 */
class Keyframe2(
    private val json: JSONObject,
    private val force: Boolean,
    private val sessionKey: String?,
    private val autoPlay: Boolean,
    private val player: PreviewPlayer,
    private val resumeMs: Long,
    private val requestId: Int,
    private val callback: JobCallback,
    private val seq: Int,
    private val startedAt: Long,
) : Runnable {
    override fun run() {
        throw UnsupportedOperationException("not yet: player.load")
    }
}

/** Whether a preview compose should stop: a newer request came or the player is gone. */
class ProgressListener(private val generation: Int, private val player: PreviewPlayer) : () -> Boolean {
    override fun invoke(): Boolean = generation != player.requestId || player.released
}

/** Sends the playback position once per vsync while the player lives. */
class EditOperation(private val player: PreviewPlayer) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (player.released) return
        player.emitPosition(false)
        Choreographer.getInstance().postFrameCallback(this)
    }
}

/** Re-attaches the player to Flutter's surface when the surface is recreated, and lets go when it is cleaned up. */
class ComposeException(private val player: PreviewPlayer) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceAvailable() {
        throw UnsupportedOperationException("not yet: preview player")
    }

    override fun onSurfaceCleanup() {
        throw UnsupportedOperationException("not yet: preview player")
    }
}
