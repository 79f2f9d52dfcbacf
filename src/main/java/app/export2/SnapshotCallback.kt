package app.export2

import app.render.LayerRenderer
import kotlin.jvm.internal.Ref

/** player.snapshot: reads the next drawn frame's pixels into a file and replies its path, once. */
class SnapshotCallback(
    private val player: PreviewPlayer,
    private val done: Ref.BooleanRef,
    private val timeout: Runnable,
    private val replyTo: ResultCallback,
) : LayerRenderer {
    override fun onFrameDrawn(frameIndex: Int, width: Int, height: Int) {
        throw UnsupportedOperationException("not yet: player.snapshot")
    }
}
