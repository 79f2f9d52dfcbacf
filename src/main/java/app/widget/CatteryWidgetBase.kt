/*
 * Base class for the widget providers. Update and resize callbacks keep the broadcast alive with
 * goAsync and hand the work to WidgetUpdater's shared executor as a WidgetUpdateTask. Subclasses
 * supply the compact and full RemoteViews builders. Deleting instances removes their per-instance
 * config entries, and once no registered provider has instances left, the named refresh and
 * rollover work is cancelled.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.work.WorkManager

/**
 * 小部件基类 各实例的配置按 widgetId 隔离保存在 SharedPreferences 中
 */
abstract class CatteryWidgetBase : AppWidgetProvider() {

    /** 配置存储键 即 cfg_{键}_{widgetId} */
    open val configKey: String? = null

    open fun buildViews(context: Context, localeContext: Context, timeMs: Long, slot: WidgetSlot): RemoteViews? = null
    abstract fun buildCompactViews(context: Context, localeContext: Context, timeMs: Long, slot: WidgetSlot): RemoteViews?
    abstract fun buildFullViews(context: Context, localeContext: Context, timeMs: Long, slot: WidgetSlot): RemoteViews?

    final override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return

        // goAsync lets the broadcast outlive this method; the PendingResult goes to the task that
        // does the rendering.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        WidgetUpdater.executor.execute(
            WidgetUpdateTask(appContext, appWidgetIds, this, pendingResult, appWidgetManager)
        )
    }

    /**
     * A size or option change re-renders only that one instance, along the same path as onUpdate.
     */
    final override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        WidgetUpdater.executor.execute(
            WidgetUpdateTask(appContext, intArrayOf(appWidgetId), this, pendingResult, appWidgetManager)
        )
    }

    override fun onEnabled(context: Context) {
        WidgetUpdater.scheduleRefresh(context)
    }

    final override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // A provider without a configKey stores no per-instance config, so there is nothing to
        // remove.
        val key = configKey ?: return
        for (id in appWidgetIds) {
            context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
                .edit().remove("cfg_${key}_$id").apply()
        }
    }

    /**
     * 所有小部件都已移除时 取消刷新与跨日任务
     */
    final override fun onDisabled(context: Context) {
        val appContext = context.applicationContext
        val mgr = AppWidgetManager.getInstance(appContext)
        // Every registered provider class is checked, not just this one, because the work is
        // cancelled by name for all of them. A failed lookup counts as having no instances.
        val anyRemaining = WidgetUpdater.widgetProviders.any { cls ->
            try {
                mgr.getAppWidgetIds(ComponentName(appContext, cls)).isNotEmpty()
            } catch (_: Throwable) { false }
        }
        if (!anyRemaining) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork("cattery_widget_refresh")
                WorkManager.getInstance(context).cancelUniqueWork("cattery_widget_rollover")
            } catch (e: Throwable) {
                Log.w("CatteryWidget", "取消刷新任务失败: ${e.message}")
            }
        }
    }
}
