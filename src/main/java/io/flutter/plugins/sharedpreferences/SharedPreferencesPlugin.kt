/*
 * Handles two write calls on a method channel, checks that both arguments are present, and
 * performs the write on a new background thread. The DataStore is one top-level delegate on
 * Context under a fixed name, so every caller shares the same store. The reply is always posted
 * back through a main-looper handler, because the write finishes on the worker thread.
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking

/** The app's preferences store (DataStore "FlutterSharedPreferences"). */
val Context.sharedPreferencesDataStore: DataStore<Preferences> by preferencesDataStore("FlutterSharedPreferences")

/**
 * 偏好存储插件，通道 "com.cattery.prefs/store"：setDouble / setInt {key, value}，写入完成后回 true。
 */
class SharedPreferencesPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // lateinit: reading it before onAttachedToEngine throws UninitializedPropertyAccessException.
    lateinit var context: Context
    private lateinit var channel: MethodChannel
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.prefs/store")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method is answered with notImplemented.
        if (call.method != "setDouble" && call.method != "setInt") return result.notImplemented()
        val key = call.argument<String>("key")
        // Read as Number so either an integer or a floating value from Dart is accepted.
        val value = call.argument<Number>("value")
        if (key == null || value == null) return result.error("INVALID_ARGS", "缺少 key 或 value 参数", null)
        // DataStore writes suspend until persisted, so they run off the main thread.
        Thread {
            // runCatching captures any failure of the write, so result is answered exactly once,
            // with success or an error.
            val outcome = runCatching {
                runBlocking {
                    // setInt truncates through toLong, so a value of 3.9 is stored as 3.
                    if (call.method == "setDouble") setDoubleValue(key, value.toDouble()) else setIntValue(key, value.toLong())
                }
            }
            // Replies from the main thread rather than from the worker.
            mainHandler.post {
                outcome.fold({ result.success(true) }, { result.error("WRITE_FAILED", it.message ?: it.toString(), null) })
            }
        }.start()
    }
}
