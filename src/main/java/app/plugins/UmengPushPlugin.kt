/*
 * Bridges the push SDK to Dart over one method channel. Attaching stores the channel and the
 * plugin in static fields, so code outside the engine can reach the latest instance. A detaching
 * plugin clears those fields only if it is still that instance, so an older engine going away does
 * not wipe a newer one. Calls must come in order: agreePrivacy sets the process-wide consent flag,
 * and only after that can init configure the SDK, install the click handler and register.
 * pendingClick is filled by PendingClickResult and emptied by takePendingClick.
 */
package app.plugins

import android.content.Context
import android.os.Handler
import android.os.Looper

import callback.ActionCallback

import com.galmero.cattery.MyApplication
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.LinkedHashMap

/**
 * 友盟推送插件
 *
 * 管理通道 "com.cattery.push/umeng"。
 *
 * Flutter 侧可调：
 *   - agreePrivacy()                  用户同意隐私政策
 *   - init(appKey, channel?)          同意后初始化友盟并注册，返回 deviceToken
 *   - getDeviceToken()                已注册时返回 deviceToken，否则 null
 *   - addTags / deleteTags(tags)      标签
 *   - setAlias / deleteAlias(alias, type)   别名
 *   - takePendingClick()              取回 Dart 不在时到达的通知点击
 * 平台侧调用 Dart：onNotificationClicked({title, body, custom?, extra?})
 */
class UmengPushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    private lateinit var context: Context

    companion object {
        /**
         * One main-looper handler shared by every SDK reply in this class.
         */
        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        @JvmField
        var methodChannel: MethodChannel? = null

        @JvmField
        var instance: UmengPushPlugin? = null

        /** 没有送到 Dart 的最近一次点击 */
        @JvmField
        var pendingClick: LinkedHashMap<*, *>? = null

        /** SDK 回调可能在后台线程，回复统一放到主线程 */
        @JvmStatic
        fun postOnMainThread(plugin: UmengPushPlugin, action: ActionCallback) {
            // The action runs later on the main thread, not before this method returns.
            mainHandler.post(InvokeTask(0, action))
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.push/umeng")
        channel.setMethodCallHandler(this)
        methodChannel = channel
        instance = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        if (instance === this) {
            instance = null
            methodChannel = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "agreePrivacy" -> {
                // The flag is held statically on MyApplication, so every engine in the process
                // sees it. This code does not store it anywhere.
                MyApplication.privacyConsentGiven = true
                result.success(true)
            }
            "init" -> {
                // Without consent the SDK is never configured. Dart gets PRIVACY_NOT_AGREED and
                // must call agreePrivacy first.
                if (!MyApplication.privacyConsentGiven) {
                    result.error("PRIVACY_NOT_AGREED", "用户尚未同意隐私政策", null)
                    return
                }
                val appKey = call.argument<String>("appKey")
                if (appKey.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "缺少 appKey 参数", null)
                    return
                }
                // The channel argument is optional and is passed on as null when Dart leaves it
                // out.
                UMConfigure.init(context, appKey, call.argument<String>("channel"), UMConfigure.DEVICE_TYPE_PHONE, null)
                val agent = PushAgent.getInstance(context)
                // Each init installs a new NotificationClickHandler on the agent.
                agent.setNotificationClickHandler(NotificationClickHandler())
                // Registration answers asynchronously, and init replies to Dart only when one of
                // these callbacks fires. Both callbacks post to the main handler because a channel
                // result must be answered on the main thread.
                agent.register(object : UPushRegisterCallback {
                    override fun onSuccess(deviceToken: String) {
                        mainHandler.post { result.success(deviceToken) }
                    }

                    override fun onFailure(errCode: String, errDesc: String) {
                        mainHandler.post { result.error("REGISTER_FAILED", "$errCode: $errDesc", null) }
                    }
                })
            }
            "getDeviceToken" -> {
                // An empty registration id is sent as null, so Dart sees null until registration
                // has produced a token.
                result.success(PushAgent.getInstance(context).registrationId.ifEmpty { null })
            }
            "addTags", "deleteTags" -> {
                // A missing key, a value that is not a list, or a single non-string element
                // rejects the whole call. For example, ["a", 1] gives INVALID_ARGS and no tag is
                // touched.
                val tags = call.argument<Any>("tags") as? List<*>
                if (tags == null || tags.any { it !is String }) {
                    result.error("INVALID_ARGS", "tags 需为字符串列表", null)
                    return
                }
                // The spread passes the tags as the SDK's varargs. Each callback object receives
                // this plugin and the pending result.
                val array = tags.map { it as String }.toTypedArray()
                val tagManager = PushAgent.getInstance(context).tagManager
                if (call.method == "addTags") {
                    tagManager.addTags(AddTagCallback(this, result), *array)
                } else {
                    tagManager.deleteTags(RemoveTagCallback(this, result), *array)
                }
            }
            "setAlias", "deleteAlias" -> {
                val alias = call.argument<String>("alias")
                val type = call.argument<String>("type")
                // Only null is rejected; an empty alias or type is still passed to the SDK.
                if (alias == null || type == null) {
                    result.error("INVALID_ARGS", "缺少 alias 或 type 参数", null)
                    return
                }
                val agent = PushAgent.getInstance(context)
                if (call.method == "setAlias") {
                    agent.setAlias(alias, type, SetAliasCallback(alias, this, result))
                } else {
                    agent.deleteAlias(alias, type, RemoveAliasCallback(this, result))
                }
            }
            "takePendingClick" -> {
                // The read-then-clear hands out a stored click once. A second call returns null
                // until another click is stored.
                val click = pendingClick
                pendingClick = null
                result.success(click)
            }
            else -> result.notImplemented()
        }
    }
}
