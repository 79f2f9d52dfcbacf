/*
 * Reply handler for a click sent to Dart. Success drops the click, while error or notImplemented
 * stores it in UmengPushPlugin.pendingClick, replacing any click already stored.
 */
package app.plugins

import io.flutter.plugin.common.MethodChannel

import java.util.LinkedHashMap

/** Dart 未接住的点击（出错或没有处理器）留作 pendingClick，由 takePendingClick 取回 */
class PendingClickResult(private val click: LinkedHashMap<*, *>) : MethodChannel.Result {
    override fun success(result: Any?) {
        // Dart 已处理
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        UmengPushPlugin.pendingClick = click
    }

    override fun notImplemented() {
        UmengPushPlugin.pendingClick = click
    }
}
