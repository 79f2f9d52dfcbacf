/*
 * Adapts one object to the Play services task listeners and to a Flutter method-call handler, with
 * kind and the runtime type of target deciding what each callback does. A success forwards the
 * task result to a BarcodeFrameHandler (kind 0) or a SuccessHandler. Completion closes the
 * ImageProxy (kind 1) or the BarcodeScanner, and a failure passes a message to an
 * AnalyzeFailureHandler.
 */
package app.barcode

import app.plugins.AppChannelPlugin

import androidx.camera.core.ImageProxy

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FrameController(val target: Any?, val kind: Int) :
    OnSuccessListener<Any?>,
    OnCompleteListener<Any?>,
    OnFailureListener,
    MethodChannel.MethodCallHandler {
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
     * Completion fires after both success and failure, so the close happens either way.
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
        (target as AnalyzeFailureHandler).invoke(e.localizedMessage ?: e.toString())
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getChannel" -> {
                result.success("cn")
            }

            "checkPlayUpdate" -> {
                if ((target as AppChannelPlugin).updateClient == null) {
                    result.success(null)
                } else {
                    result.success(null)
                }
            }

            else -> {
                // Any other method name is reported back to the Dart side as not implemented.
                result.notImplemented()
            }
        }
    }
}
