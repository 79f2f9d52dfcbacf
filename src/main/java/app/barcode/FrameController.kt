package app.barcode

import X2.H0_2
import X2.L0_2
import X2.Q0_2
import X2.v_2

import app.plugins.AppChannelPlugin

import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.utils.futures.Futures
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.inspector.FrameExtractorInternal

import app.dispatch.W_2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.hihonor.push.sdk.BaseExtensionService
import com.hihonor.push.sdk.RemoteNotificationContent

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.GeneratedAndroidWebView
import io.flutter.util.ViewUtils

/**
 * One adapter implements many callback interfaces. Each method picks its behaviour from kind or
 * the called interface, and casts target to the type that behaviour expects, so a wrong target
 * throws ClassCastException.
 */
class FrameController(val target: Any?, val kind: Int) :
    OnSuccessListener<Any?>,
    OnCompleteListener<Any?>,
    OnFailureListener,
    ViewUtils.ViewVisitor,
    BaseExtensionService.IExtensionCallback,
    L0_2,
    CallbackToFutureAdapter.Resolver<Any?>,
    InputConnectionCompat.OnCommitContentListener,
    ListenerSet.IterationFinishedEvent<Any?>,
    ByteArrayDataSource.UriResolver,
    DefaultTrackSelector.TrackInfo.Factory,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer,
    MethodChannel.MethodCallHandler,
    BasicMessageChannel.Reply<Any?>,
    BasicMessageChannel.MessageHandler<Any?> {
    /**
     * Kind 0 forwards to a BarcodeFrameHandler. Every other kind forwards to a SuccessHandler.
     */
    override fun onSuccess(barcodes: Any?) {
        when (kind) {
            0 -> {
                (target as BarcodeFrameHandler).invoke(barcodes)
            }

            else -> {
                (target as SuccessHandler).invoke(barcodes)
            }
        }
    }

    /**
     * onComplete runs on both success and failure, so the frame proxy or scanner is closed either
     * way. CameraX delivers no further analysis frames until the proxy is closed.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            1 -> {
                (target as ImageProxy).close()
            }

            else -> {
                (target as BarcodeScanner).close()
            }
        }
    }

    override fun onFailure(e: Exception) {
        // fall back to the exception text when there is no localized message
        (target as ErrorCodes).invoke(e.localizedMessage ?: e.toString())
    }

    // Honor push
    override fun onFinish(content: RemoteNotificationContent?) {
        com.hihonor.push.sdk.c_2.a(target as com.hihonor.push.sdk.c_2, content)
    }

    override fun onCommitContent(
        inputContentInfo: InputContentInfoCompat?,
        flags: Int, opts: Bundle?
    ): Boolean {
        return InputConnectionCompat.a(
            target as View, inputContentInfo, flags, opts
        )
    }

    /**
     * Kinds 8 to 11 each use their own target type. Any other kind expects a
     * FrameExtractorInternal.
     */
    override fun attachCompleter(it: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (kind) {
            8 -> WaitForRepeatingRequestStart.b(target as WaitForRepeatingRequestStart, it)
            9 -> CameraRepository.b(target as CameraRepository, it)
            10 -> LiveDataObservable.a(target as LiveDataObservable, it)
            11 -> Futures.a(target as W_2, it)
            else -> FrameExtractorInternal.h(target as FrameExtractorInternal, it)
        }
    }

    override fun run(view: View?): Boolean {
        return ViewUtils.b(target as Array<Class<*>>, view)
    }

    override fun resolve(uri: Uri?): ByteArray? {
        return ByteArrayDataSource.b(target as ByteArray, uri)
    }

    /**
     * values must be a List; any other Collection fails the cast on the way to v_2.C. The mapper
     * is built from the target's f and the key.
     */
    override fun b(key: Any?, values: Any?): Any? {
        val collection = values as Collection<*>
        val mapper = H0_2(
            (target as Q0_2).f,
            key
        )
        return v_2.C(collection as List<*>, mapper)
    }

    /**
     * The seeker searches in FLAC sample numbers rather than microseconds.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(timeUs)
    }

    override fun consume(pts: Long, data: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, pts, data)
    }

    override fun create(rendererIndex: Int, group: TrackGroup?, definitionArray: IntArray?): List<*> {
        return DefaultTrackSelector.b(target as DefaultTrackSelector.Parameters, rendererIndex, group, definitionArray)
    }

    override fun createAdaptiveTrackSelection(definitions: ExoTrackSelection.Definition?): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definitions)
    }

    override fun invoke(listener: Any?, flags: FlagSet?) {
        SimpleBasePlayer.y(target as SimpleBasePlayer, listener as Player.Listener, flags)
    }

    /**
     * Kinds 22, 24 and 27 have their own host handlers. Any other kind goes to the instance
     * manager handler.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            22 -> {
                GeneratedAndroidWebView.CustomViewCallbackHostApi.a(
                    target as GeneratedAndroidWebView.CustomViewCallbackHostApi,
                    message,
                    reply
                )
            }

            24 -> {
                GeneratedAndroidWebView.DownloadListenerHostApi.a(
                    target as GeneratedAndroidWebView.DownloadListenerHostApi,
                    message,
                    reply
                )
            }

            27 -> {
                GeneratedAndroidWebView.GeolocationPermissionsCallbackHostApi.a(
                    target as GeneratedAndroidWebView.GeolocationPermissionsCallbackHostApi,
                    message,
                    reply
                )
            }

            else -> {
                GeneratedAndroidWebView.InstanceManagerHostApi.a(
                    target as GeneratedAndroidWebView.InstanceManagerHostApi,
                    message,
                    reply
                )
            }
        }
    }

    /**
     * Kinds 21, 23, 25 and 26 have their own reply handlers. Any other kind goes to the HTTP auth
     * reply handler.
     */
    override fun reply(reply: Any?) {
        when (kind) {
            21 -> {
                GeneratedAndroidWebView.CustomViewCallbackFlutterApi.a(
                    target as GeneratedAndroidWebView.CustomViewCallbackFlutterApi.Reply<Any?>,
                    reply
                )
            }

            23 -> {
                GeneratedAndroidWebView.DownloadListenerFlutterApi.a(
                    target as GeneratedAndroidWebView.DownloadListenerFlutterApi.Reply<Any?>,
                    reply
                )
            }

            25 -> {
                GeneratedAndroidWebView.FileChooserParamsFlutterApi.a(
                    target as GeneratedAndroidWebView.FileChooserParamsFlutterApi.Reply<Any?>,
                    reply
                )
            }

            26 -> {
                GeneratedAndroidWebView.GeolocationPermissionsCallbackFlutterApi.a(
                    target as GeneratedAndroidWebView.GeolocationPermissionsCallbackFlutterApi.Reply<Any?>,
                    reply
                )
            }

            else -> {
                GeneratedAndroidWebView.HttpAuthHandlerFlutterApi.a(
                    target as GeneratedAndroidWebView.HttpAuthHandlerFlutterApi.Reply<Any?>,
                    reply
                )
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getChannel" -> {
                // The channel name is fixed and does not depend on target.
                result.success("cn")
            }

            "checkPlayUpdate" -> {
                // Both branches reply null, so callers get null whether or not an update client
                // exists.
                if ((target as AppChannelPlugin).updateClient == null) {
                    result.success(null)
                } else {
                    result.success(null)
                }
            }

            else -> {
                // Unknown method names answer notImplemented rather than an error or null.
                result.notImplemented()
            }
        }
    }
}
