package app.stats

import android.os.PowerManager
import app.export2.PreviewPlayer
import app.export3.FrameStats

/** player.stats: every second, the preview's frame rate, drops and thermal state as an event. */
class StatsPoller(
    private val player: PreviewPlayer,
    private val stats: FrameStats,
    private val power: PowerManager?,
    val kind: Int,
) : Runnable {
    override fun run() {
        throw UnsupportedOperationException("not yet: player.stats")
    }
}
