/*
 * Listens to the composition player behind a preview and forwards its changes to the owning
 * PreviewPlayer. The playing state goes into the session's released flag. Reaching the end or
 * hitting an error each becomes an event map sent through eventSink, tagged with the texture id
 * and the current sequence.
 */
package com.galmero.gv_native

import com.galmero.gv_native.engine.findExportError
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.transformer.CompositionPlayer

internal class PreviewPlayerListener(
    private val preview: PreviewPlayer,
    private val player: CompositionPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        preview.session?.released = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Every other state is ignored, and only reaching the end produces an event.
        if (playbackState != Player.STATE_ENDED) {
            return
        }
        preview.seekPending = false
        // Turning off playWhenReady leaves the player paused at the end, and the forced position
        // emit goes out before the ended event.
        player.playWhenReady = false
        preview.emitPosition(force = true)
        preview.eventSink(
            mapOf(
                "type" to "player.ended",
                "id" to preview.textureId,
                "seq" to preview.sequence,
            ),
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // A mapped export error supplies the code and message. Otherwise the code is PLAYER and
        // the message falls back to the exception's own message, then to a fixed text.
        val planError = findExportError(error)
        Log.e("GvPreviewPlayer", "预览出错", error)
        preview.eventSink(
            mapOf(
                "type" to "player.error",
                "id" to preview.textureId,
                "code" to (planError?.code ?: "PLAYER"),
                "message" to (planError?.message ?: error.message ?: "预览出错"),
                "seq" to preview.sequence,
            ),
        )
    }
}
