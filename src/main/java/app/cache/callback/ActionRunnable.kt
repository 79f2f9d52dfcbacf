package app.cache.callback

import android.os.Handler
import android.os.Looper
import android.window.SplashScreenView

import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.util.Consumer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.room.InvalidationTracker
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker

import app.barcode.ScanController
import app.export2.PreviewPlayer
import app.export3.VideoSegmentSource
import app.jobs.JobHandle
import app.plugins.ResultCallback
import app.plugins.UmengPushPlugin
import app.queue.TaskQueue
import app.stream.StreamProcessor
import app.tasks.TaskRunnable

import app.dispatch.W_2

import com.galmero.cattery.MainActivity
import com.galmero.cattery.push.MfrMessageActivity
import com.thirdparty.core.CoreScheduler
import com.thirdparty.core.CoreTask
import com.thirdparty.support.SupportTask

import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.webviewflutter.InstanceManager

import java.io.ByteArrayInputStream
import java.util.LinkedHashMap
import java.util.concurrent.Future

import k6.U_2

/** Runs one of several deferred actions on [target], chosen by [opCode]. */
class ActionRunnable(val target: Any?, val opCode: Int) :
    Runnable {
    /**
     * Every branch force-unwraps target, so a null target throws NullPointerException and a target
     * of the wrong type throws ClassCastException. Any opCode outside 0 to 27 falls to the else
     * branch.
     */
    override fun run() {
        when (this.opCode) {
            0 -> StreamProcessor.process((target as ByteArrayInputStream?)!!)
            1 -> (target as ExportTask?)!!.execute()
            2 -> CoreScheduler.runTask((target as CoreTask?)!!)
            3 -> (target as ScanController?)!!.enabled = false
            4 -> SupportTask.runDeferred((target as SupportTask?)!!)
            5 -> (target as CameraStateRegistry.OnOpenAvailableListener?)!!.onOpenAvailable()
            6 -> (target as CameraStateRegistry.OnConfigureAvailableListener?)!!.onConfigureAvailable()
            7 -> DeferrableSurfaces.d((target as W_2?)!!)
            8 -> ProcessCameraProvider.d((target as ProcessCameraProvider?)!!)
            9 -> DefaultAnalyticsCollector.R((target as DefaultAnalyticsCollector?)!!)
            10 -> SsMediaSource.a((target as SsMediaSource?)!!)
            11 -> AdsMediaSource.d((target as AdsMediaSource?)!!)
            12 -> (target as InvalidationTracker?)!!.onAutoCloseCallback()
            13 -> WindowAreaControllerImpl.b((target as WindowAreaPresentationSessionCallback?)!!)
            14 -> WindowAreaControllerImpl.a((target as WindowAreaSessionCallback?)!!)
            15 -> WindowAreaControllerImpl.RearDisplaySessionConsumer.b((target as WindowAreaControllerImpl.RearDisplaySessionConsumer?)!!)
            16 -> ExtensionWindowBackendApi0.a((target as Consumer<*>?)!!)
            17 -> CoroutineWorker.a((target as CoroutineWorker?)!!)
            18 -> {
                val taskQueue = (target as TaskQueue?)!!
                // Runs queued tasks in order until the queue is empty or a task becomes active.
                while (true) {
                    // The head entry is removed only after its task returns. If run() throws, that
                    // entry stays at the front and the exception leaves this runnable.
                    if (taskQueue.queue.isEmpty() || taskQueue.activeTask != null) {
                        break
                    } else {
                        taskQueue.queue.get(0).task.run()
                        taskQueue.queue.removeAt(0)
                    }
                }
            }

            19 -> {
                val it = (target as SplashScreenView?)!!
                val flag = MainActivity.DEFAULT_FLAG
                it.remove()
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
                        "onNotificationClicked", clickData, ResultCallback(clickData!!)
                    )
                }
            }

            21 -> {
                val it = target as MfrMessageActivity?
                val flag = MfrMessageActivity.DEFAULT_FLAG
                // Skipping an activity that is already finishing avoids a second finish() call.
                if (!it!!.isFinishing) {
                    it.finish()
                }
            }

            22 -> {
                val previewPlayer = target as PreviewPlayer?
                if (!previewPlayer!!.stateHolder.codecs.isEmpty()) {
                    val stateHolder = previewPlayer.stateHolder
                    synchronized(stateHolder) {
                        stateHolder.release()
                    }
                }
            }

            23 -> PlatformViewsController.b((target as PlatformViewsController?)!!)
            24 -> InstanceManager.a((target as InstanceManager?)!!)
            25 -> ConstraintTrackingWorker.b((target as ConstraintTrackingWorker?)!!)
            26 -> ConstraintTrackingWorker.a((target as U_2?)!!)

            27 -> {
                val future = target as Future<VideoSegmentSource?>?
                try {
                    // get() blocks until the segment source is ready. Cancellation, a failed
                    // future or a null result are all swallowed, and then nothing is released.
                    VideoSegmentSource.stopAndRelease((future!!.get() as VideoSegmentSource?)!!)
                } catch (exception: Exception) {
                }
            }
            else -> {
                val future = target as JobHandle?
                // Polls on the main thread until the job reports completion, giving up after 3000 rounds.
                try {
                    // A one-element array lets the posted TaskRunnable clear the flag from the
                    // main thread. Clearing it ends the loop.
                    val done = booleanArrayOf(true)
                    var retryCount = 3000
                    while (done[0]) {
                        // This polls from the calling thread. If run on the main thread, the sleep
                        // would hold back these posts, so done could not change before the
                        // timeout.
                        Handler(Looper.getMainLooper()).post(
                            TaskRunnable(
                                14,
                                future,
                                done
                            )
                        )
                        // At most 3000 posts with 200 ms sleeps between them gives a limit of
                        // about 600 s, or ten minutes.
                        if (--retryCount <= 0) {
                            throw Exception("Timeout waiting for the job to finish")
                        }
                        if (done[0]) {
                            Thread.sleep(200)
                        }
                    }
                } catch (exception: Exception) {
                    // Timeouts and any other failure are reported on the main thread through
                    // TaskRunnable 15.
                    Handler(Looper.getMainLooper()).post(
                        TaskRunnable(
                            15,
                            future,
                            exception
                        )
                    )
                }
                // The worker is cleared after both success and failure.
                future!!.worker = null
            }
        }
    }
}
