/*
 * A self-rescheduling Runnable on the player's main handler. Each second it snapshots FrameStats,
 * resets them and sends the snapshot through the player's event sink.
 */
package app.stats

import android.os.Build
import android.os.PowerManager
import com.galmero.gv_native.PreviewPlayer
import com.galmero.gv_native.engine.FrameStats

/** player.stats: every second, the preview's frame rate, drops and thermal state as an event. */
class StatsPoller(
    private val player: PreviewPlayer,
    private val stats: FrameStats,
    private val power: PowerManager?,
) : Runnable {
    /** 每秒一个 player.stats：出帧率、丢帧、每帧画的用时与拖动出帧的 95 分位、发热状态；发完清零重计。 */
    override fun run() {
        // Ends the chain once the player is released or a newer poller has replaced this one, so a
        // stale poller never reports twice.
        if (player.released || player.statsPoller !== this) return
        val now = System.nanoTime()
        val event = synchronized(stats.lock) {
            // Divides by the real elapsed time, e.g. 30 frames over 1.02 s report about 29.4 fps.
            val secs = (now - stats.startNanos) / 1e9
            val map = mapOf(
                "type" to "player.stats",
                "id" to player.textureId,
                "fps" to if (secs > 0) stats.frameCount / secs else 0.0,
                "drops" to stats.droppedCount,
                "frameP95Us" to FrameStats.percentile95(stats.frameCostsNs)?.div(1000),
                "seekP95Ms" to FrameStats.percentile95(stats.seekLatenciesMs),
                "proxySeekP95Ms" to FrameStats.percentile95(stats.proxySeekLatenciesMs),
                "thermal" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power?.currentThermalStatus else null,
                "playing" to player.player.isPlaying,
            )
            // The reset happens in the same critical section as the reads, and startNanos takes
            // the same now, so the next interval begins exactly where this one ended.
            stats.frameCount = 0
            stats.droppedCount = 0
            stats.frameCostsNs.clear()
            stats.seekLatenciesMs.clear()
            stats.proxySeekLatenciesMs.clear()
            stats.startNanos = now
            map
        }
        // The event is sent outside the lock, so the sink never runs while the stats are held.
        player.eventSink(event)
        player.mainHandler.postDelayed(this, 1000L)
    }
}
