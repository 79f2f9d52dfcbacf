package app.cache.callback

import android.window.SplashScreenView

import app.barcode.ScanSession
import com.galmero.gv_native.engine.VideoSegmentSource
import app.plugins.PendingClickResult
import app.plugins.UmengPushPlugin

import com.galmero.cattery.push.MfrMessageActivity

import java.util.LinkedHashMap
import java.util.concurrent.Future

/** Runs one of several deferred actions on [target], chosen by [opCode]. */
class ActionRunnable(val target: Any?, val opCode: Int) :
    Runnable {
    /**
     * Every branch force-unwraps target, so a null target throws NullPointerException and a target
     * of the wrong type throws ClassCastException. Any other opCode does nothing.
     */
    override fun run() {
        when (this.opCode) {
            3 -> (target as ScanSession?)!!.paused = false
            19 -> {
                (target as SplashScreenView?)!!.remove()
            }

            20 -> {
                val clickData = target as LinkedHashMap<*, *>?
                val plugin = UmengPushPlugin.instance
                // With no plugin instance yet, the click is stored in pendingClick. A later click
                // overwrites an earlier one that was not consumed.
                if (plugin == null) {
                    UmengPushPlugin.pendingClick = clickData
                } else {
                    // Once the plugin exists, a null click map throws here before the method is
                    // invoked.
                    plugin.channel.invokeMethod(
                        "onNotificationClicked", clickData, PendingClickResult(clickData!!)
                    )
                }
            }

            21 -> {
                val activity = target as MfrMessageActivity?
                // Skipping an activity that is already finishing avoids a second finish() call.
                if (!activity!!.isFinishing) {
                    activity.finish()
                }
            }


            27 -> {
                val future = target as Future<VideoSegmentSource?>?
                try {
                    // get() blocks until the segment source is ready. Cancellation, a failed
                    // future or a null result are all swallowed, and then nothing is released.
                    VideoSegmentSource.stopAndRelease(future!!.get()!!)
                } catch (exception: Exception) {
                }
            }
        }
    }
}
