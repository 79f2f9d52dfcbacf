/*
 * Schedules a single WidgetRefreshWorker run for just after the next local midnight. The worker is
 * queued under one unique work name.
 */
package app.widget

import android.content.Context
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.galmero.cattery.widgets.WidgetRefreshWorker

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 跨天刷新调度：排一个 WorkManager 一次性任务，在次日 00:05 左右刷新组件。
 */
object WidgetRolloverScheduler {

    /**
     * 排到下一次本地午夜后 5 分钟触发。
     * 重复调用会替换之前排的任务（uniqueName + REPLACE）。
     */
    fun scheduleRolloverRefresh(context: Context) {
        try {
            val nowMs = System.currentTimeMillis()
            // Example: at 22:30 on day D the time is cut to 00:00 of D, moved to 00:00 of D+1,
            // then set to 00:05. The resulting delay is 1 h 35 min.
            val nextMidnight = Calendar.getInstance().apply {
                timeInMillis = nowMs
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // The day is added before the minute is set. A call made between 00:00 and 00:05
                // therefore still targets the following night, not the same night.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.MINUTE, 5)
            }.timeInMillis
            // 至少延迟 1 分钟
            val delayMs = (nextMidnight - System.currentTimeMillis()).coerceAtLeast(60_000L)

            val request = OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "cattery_widget_rollover",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        } catch (e: Throwable) {
            // Scheduling errors are logged and swallowed, so callers such as
            // WidgetUpdater.scheduleRefresh carry on normally.
            Log.w("CatteryWidget", "跨零点任务排程失败: ${e.message}")
        }
    }
}
