/*
 * Refreshes the home-screen widgets in two ways. scheduleRefresh queues WorkManager jobs that run
 * WidgetRefreshWorker, periodically and once after midnight. postRefresh and refreshProvider send
 * ACTION_APPWIDGET_UPDATE broadcasts straight to provider classes. widgetProviders lists the
 * providers covered by a full refresh, and providerForKind maps the Flutter kind strings onto the
 * same classes. Every method switches to the application context, so callers may pass any Context.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.galmero.cattery.widgets.BreedingWidgetProvider
import com.galmero.cattery.widgets.CalendarWidgetProvider
import com.galmero.cattery.widgets.DailyCatWidgetProvider
import com.galmero.cattery.widgets.FeedingWidgetProvider
import com.galmero.cattery.widgets.FinanceWidgetProvider
import com.galmero.cattery.widgets.OverviewWidgetProvider
import com.galmero.cattery.widgets.ShopOrdersWidgetProvider
import com.galmero.cattery.widgets.TodoWidgetProvider
import com.galmero.cattery.widgets.WeightGuardWidgetProvider
import com.galmero.cattery.widgets.WidgetRefreshWorker

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 桌面小组件刷新工具。
 *
 * 统一 WorkManager 调度与系统广播刷新。
 */
object WidgetUpdater {
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    /**
     * This is called from plugin attach and from syncAuthInfo. Without a stored token, neither the
     * periodic job nor the midnight job is scheduled.
     */
    fun scheduleRefresh(context: Context) {
        if (WidgetPrefs.getAuthToken(context) == null) {
            // 未登录时跳过刷新
            return
        }
        try {
            // The job runs every 30 minutes, and only while a network connection is available.
            val refreshRequest =
                    PeriodicWorkRequest.Builder(WidgetRefreshWorker::class.java, 30L, TimeUnit.MINUTES)
                            .setConstraints(
                                    Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build()
                            )
                            .build()
            // KEEP leaves an already queued job and its timing untouched, so repeated calls do not
            // restart the 30-minute period.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "cattery_widget_refresh",
                            ExistingPeriodicWorkPolicy.KEEP,
                            refreshRequest
                    )
            // 额外安排一次「跨天」刷新（次日 00:05 左右触发）
            WidgetRolloverScheduler.scheduleRolloverRefresh(context)
        } catch (e: Throwable) {
            // Any scheduling failure is logged and swallowed, so the caller continues.
            Log.w("CatteryWidget", "刷新任务排程失败: ${e.message}")
        }
    }

    fun postRefresh(context: Context) {
        val appContext = context.applicationContext
        // Posting to the main looper lets this be called from any thread. The actual broadcasts
        // happen later, on the main thread.
        mainHandler.post { refreshAllWidgets(appContext) }
    }

    /**
     * Property initializers run in declaration order when the object is first used, so this
     * handler exists before postRefresh can be called.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * There are nine providers. Only these are covered by refreshAllWidgets, so a new provider
     * class must be added here to join full refreshes.
     */
    val widgetProviders:
            List<Class<*>> =
        listOf(
            TodoWidgetProvider::class.java,
            BreedingWidgetProvider::class.java,
            FeedingWidgetProvider::class.java,
            WeightGuardWidgetProvider::class.java,
            DailyCatWidgetProvider::class.java,
            OverviewWidgetProvider::class.java,
            CalendarWidgetProvider::class.java,
            FinanceWidgetProvider::class.java,
            ShopOrdersWidgetProvider::class.java,
        )

    /** 按 widget kind 取对应的 provider 类，未知 kind 回落到 TodoWidgetProvider。 */
    fun providerForKind(kind: String?): Class<*> = when (kind) {
        "daily"    -> DailyCatWidgetProvider::class.java
        "calendar" -> CalendarWidgetProvider::class.java
        "overview" -> OverviewWidgetProvider::class.java
        "finance"  -> FinanceWidgetProvider::class.java
        "orders"   -> ShopOrdersWidgetProvider::class.java
        "breeding" -> BreedingWidgetProvider::class.java
        "feeding"  -> FeedingWidgetProvider::class.java
        "weight"   -> WeightGuardWidgetProvider::class.java
        else       -> TodoWidgetProvider::class.java
    }

    /** 单独刷新某个 provider 的所有实例。 */
    fun refreshProvider(context: Context, provider: Class<*>) {
        // Unlike refreshAllWidgets, this has no try/catch, so an exception from getAppWidgetIds
        // reaches the caller.
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val ids = manager.getAppWidgetIds(ComponentName(appContext, provider))
        // A provider with no placed widgets gets no broadcast.
        if (ids.isEmpty()) return
        // The explicit intent targets the provider class, so only that receiver handles it, and it
        // gets only its own ids.
        val intent = Intent(appContext, provider).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        appContext.sendBroadcast(intent)
    }

    /**
     * 刷新所有已注册的猫舍 widget 组件。每个条目单独取 id，
     * 使单个无效条目不会连带影响其他组件。
     */
    fun refreshAllWidgets(context: Context) {
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        for (provider in widgetProviders) {
            // An exception for one provider skips just that entry.
            val widgetIds: IntArray = try {
                manager.getAppWidgetIds(ComponentName(appContext, provider))
            } catch (e: Throwable) {
                Log.w("CatteryWidget", "取组件 id 失败 ${provider.simpleName}: ${e.message}")
                continue
            }
            if (widgetIds.isEmpty()) continue
            // Each broadcast carries only that provider's ids, in the same form that
            // refreshProvider sends.
            val intent = Intent(appContext, provider).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            appContext.sendBroadcast(intent)
        }
    }
}
