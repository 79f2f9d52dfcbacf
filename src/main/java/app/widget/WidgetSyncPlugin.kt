/*
 * Connects a Flutter method channel to the home-screen widgets. onMethodCall dispatches each call
 * by method name. Calls write to the shared widget preferences, or to the secure store for the
 * token, and then ask WidgetUpdater to broadcast updates or reschedule WorkManager jobs.
 * onAttachedToEngine must run first because it sets the context and channel used by every handler.
 * It also creates the labor notification channel and schedules the periodic refresh. The
 * labor-timer calls read and write LaborState through WidgetData and mirror it into a
 * notification. The attached Activity is used only to show the notification permission prompt.
 */
package app.widget

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.galmero.cattery.R

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

/**
 * 桌面组件同步插件
 *
 * 管理通道 "com.cattery.widget/sync"。
 *
 * Flutter 侧可调：
 *   - syncData(key, data)          写入 SharedPreferences + 通知所有已注册组件
 *   - reloadWidgets()              仅通知所有已注册组件
 *   - syncAuthInfo(token, baseUrl) 同步认证信息 + 触发 WorkManager 刷新
 *   - requestPinWidget(kind)       请求 launcher pin 弹窗（API 26+）
 *   - isPinSupported()             查询 launcher 是否支持 pin widget
 *   - copyPeekImage()              目前固定返回空串
 *   - startLabor / kittenBorn / endLabor / getLaborState   分娩计时
 */
class WidgetSyncPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Both lateinit fields are set in onAttachedToEngine. Reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * This is null whenever no Activity is attached, including across a configuration change. In
     * that state startLabor skips the permission prompt.
     */
    private var activity: Activity? = null

    companion object {
        /** 将 Map 递归转为 JSONObject */
        fun mapToJson(map: Map<*, *>): JSONObject {
            // Keys are turned into strings with toString, and null keys are dropped. Two keys with
            // the same string form, such as 1 and "1", collapse into one entry, and the later one
            // in iteration order wins.
            val obj = JSONObject()
            map.forEach { (k, v) ->
                if (k != null) obj.put(k.toString(), toJsonValue(v))
            }
            return obj
        }

        /**
         * null becomes JSONObject.NULL, and Maps and Lists are converted recursively. For example,
         * listOf(1, null, mapOf("a" to 2)) becomes [1,null,{"a":2}]. Other values, including
         * arrays, are handed to put unchanged.
         */
        fun toJsonValue(value: Any?): Any {
            when (value) {
                null -> return JSONObject.NULL
                is Map<*, *> -> return mapToJson(value)
                is List<*> -> {
                    val arr = JSONArray()
                    value.forEach { arr.put(toJsonValue(it)) }
                    return arr
                }
                else -> return value  // 其他值直接原样
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept because it is not tied to any Activity's lifetime.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.cattery.widget/sync")
        channel.setMethodCallHandler(this)
        // Android 8.0+ 预先创建分娩计时通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val locContext = WidgetHelper.localizedContext(context)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val laborChannel = PlatformCompat.createLaborModeChannel(locContext.getString(R.string.channel_labor_name))
            laborChannel.description = locContext.getString(R.string.channel_labor_desc)
            // Both setup calls run before createNotificationChannel. After a channel is created,
            // the app can no longer change most of its behaviour settings.
            LaborChannelSetup.prepareChannel(laborChannel)
            LaborChannelSetup.completeChannel(laborChannel)
            nm.createNotificationChannel(laborChannel)
        }
        // This runs on every engine attach. scheduleRefresh does nothing when no token is stored,
        // and it keeps any periodic job that is already queued.
        WidgetUpdater.scheduleRefresh(context)
        println("✅ [WidgetSyncPlugin] 桌面组件通道已注册")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPinSupported" -> {
                // This is the same check that requestPinWidget applies before it sends a request.
                result.success(isPinRequestSupported())
            }
            "requestPinWidget" -> {
                val kind = call.argument<String>("kind")
                if (kind.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "缺少 kind 参数", null)
                    return
                }
                // An unsupported launcher gets false as a normal success result, not as an error.
                if (!isPinRequestSupported()) {
                    result.success(false)
                    return
                }
                // Any throw is logged and turned into false, so Flutter always receives a boolean
                // here.
                val accepted = try {
                    val manager = AppWidgetManager.getInstance(context)
                    val provider = WidgetUpdater.providerForKind(kind)
                    PlatformCompat.requestPinWidget(manager, ComponentName(context, provider))
                } catch (e: Throwable) {
                    Log.w("CatteryWidget", "requestPinAppWidget($kind) 失败: ${e.message}")
                    false
                }
                result.success(accepted)
            }
            "reloadWidgets", "reloadAllWidgets" -> {
                // 只通知所有已注册的组件刷新，不写入任何数据
                WidgetUpdater.postRefresh(context)
                result.success(true)
            }
            "syncData" -> {
                val key = call.argument<String>("key")
                if (key.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "缺少 key 参数", null)
                    return
                }
                // data 可能是 Map 或 String，统一转 JSON 字符串
                val rawData = call.argument<Any>("data")
                // A Map is serialized with mapToJson, and a String is stored as given, without
                // checking that it is JSON. Null or any other type ends the call with INVALID_ARGS
                // before anything is written.
                val jsonStr: String = when (rawData) {
                    is Map<*, *> -> mapToJson(rawData).toString()
                    is String -> rawData
                    else -> {
                        result.error("INVALID_ARGS", "data 需为字典或字符串", null)
                        return
                    }
                }
                val prefs = context.applicationContext
                    .getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                // apply writes to disk later but updates the in-memory preferences at once, so
                // readers in this process see the new value immediately.
                prefs.edit().putString(key, jsonStr).apply()
                // postRefresh only queues work on the main looper, so the broadcasts go out after
                // this handler returns.
                WidgetUpdater.postRefresh(context)
                // 同步的是店铺订单时，额外排一次订单拉取
                if (key == "widget_shop_orders") {
                    ShopOrdersSyncer.scheduleShopOrdersFetch(context, false)
                }
                result.success(true)
            }
            "syncAuthInfo" -> {
                val token = call.argument<String>("token")
                val baseUrl = call.argument<String>("baseUrl")
                // Only null is rejected here. Both values are stored as they arrive.
                if (token == null || baseUrl == null) {
                    result.error("INVALID_ARGS", "缺少 token 或 baseUrl 参数", null)
                    return
                }
                val plainPrefs = context.applicationContext
                    .getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                val secure = WidgetPrefs.getSecurePrefs(context)
                // When the secure store exists, the token is kept only there, and any plain copy
                // left from earlier is removed. Otherwise the token goes to the plain preferences.
                if (secure != null) {
                    secure.edit().putString("auth_token", token).apply()
                    plainPrefs.edit().remove("auth_token").apply()
                } else {
                    plainPrefs.edit().putString("auth_token", token).apply()
                }
                // The base URL and the sync time in milliseconds always go to the plain
                // preferences, whichever store holds the token.
                plainPrefs.edit()
                    .putString("api_base_url", baseUrl)
                    .putLong("auth_synced_at", System.currentTimeMillis())
                    .apply()
                // This runs after the token is written, because scheduleRefresh returns early
                // while WidgetPrefs.getAuthToken gives null.
                WidgetUpdater.scheduleRefresh(context)
                result.success(true)
            }
            "copyPeekImage" -> {
                // 暂不复制图片，固定返回空串
                result.success("")
            }
            "startLabor" -> {
                val planId = call.argument<String>("planId")
                if (planId.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "缺少 planId 参数", null)
                    return
                }
                // A missing motherName becomes an empty string instead of an error.
                val motherName = call.argument<String>("motherName") ?: ""
                // Android 13+ 需运行时申请通知权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The prompt is only requested, never awaited. The session below is saved and
                    // notified whether or not permission is granted. Without an attached Activity,
                    // no prompt appears at all.
                    val act = activity
                    if (act != null) {
                        try {
                            act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9102)
                        } catch (e: Throwable) {
                            Log.w("CatteryWidget", "申请通知权限失败: ${e.message}")
                        }
                    }
                }
                // Each start replaces any earlier state and uses the current time as laborStartMs.
                val state = LaborState(
                    planId = planId,
                    laborStartMs = System.currentTimeMillis(),
                    active = true,
                    motherName = motherName,
                    kittenCount = 0,
                    lastBornMs = 0L,
                    endedAtMs = 0L
                )
                // The state is saved before the notification update, so the stored session exists
                // even if that update throws.
                WidgetData.saveLaborState(context, state)
                // 直接把新状态传给通知
                LaborNotificationHelper.updateLaborNotification(context, state)
                // The reply has the same map shape that getLaborState returns.
                result.success(state.toMap())
            }
            "kittenBorn" -> {
                val current = WidgetData.loadLaborState(context)
                // Only an active session is changed: the count goes up by 1 and lastBornMs is set
                // to now. An inactive state is returned as it is and not saved.
                val newState = if (current.active) {
                    // Example: an active state with kittenCount 2 produces a reply with
                    // kittenCount 3 and the current time as lastBornMs.
                    current.copy(
                        kittenCount = current.kittenCount + 1,
                        lastBornMs = System.currentTimeMillis(),
                    )
                } else current
                // The same active flag controls both saving and notifying. An inactive session
                // therefore leaves storage and the notification untouched.
                if (current.active) {
                    WidgetData.saveLaborState(context, newState)
                    LaborNotificationHelper.updateLaborNotification(context, newState)
                }
                result.success(newState.toMap())
            }
            "endLabor" -> {
                val last = WidgetData.clearLaborState(context)
                result.success(last.toMap())
            }
            "getLaborState" -> {
                result.success(WidgetData.loadLaborState(context).toMap())
            }
            else -> {
                // Unknown method names get notImplemented, which Flutter reports as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * 查询 launcher 是否支持 pin widget（API 26+），出错时视为不支持。
     */
    fun isPinRequestSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && try {
        // The && short-circuits, so the manager is never queried below API 26.
        AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
    } catch (e: Throwable) {
        Log.w("CatteryWidget", "查询 pin 能力失败: ${e.message}")
        false
    }

    /**
     * Only the handler is cleared. The notification channel and any scheduled WorkManager jobs
     * stay in place.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 解除方法通道的处理器
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * During a configuration change the Activity is briefly null. A startLabor call that arrives
     * in that gap shows no permission prompt.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
}
