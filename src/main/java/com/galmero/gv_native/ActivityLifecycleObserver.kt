/*
 * Keeps a count of started activities on the plugin and uses it to switch the shared TaskScheduler
 * on when any activity starts and off when the count falls to zero. updateRunning is called only
 * when the enabled flag actually flips, under TaskScheduler.lock.
 */
package com.galmero.gv_native

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.galmero.gv_native.engine.TaskScheduler

internal class ActivityLifecycleObserver(private val owner: GvNativePlugin) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {
        owner.startedActivities++
        synchronized(TaskScheduler.lock) {
            if (!TaskScheduler.enabled) { TaskScheduler.enabled = true; TaskScheduler.updateRunning() }
        }
    }
    override fun onActivityStopped(activity: Activity) {
        // The count is clamped at zero, so a stop with no matching start leaves it at 0 rather
        // than -1.
        owner.startedActivities = maxOf(0, owner.startedActivities - 1)
        if (owner.startedActivities == 0) {
            synchronized(TaskScheduler.lock) {
                if (TaskScheduler.enabled) { TaskScheduler.enabled = false; TaskScheduler.updateRunning() }
            }
        }
    }
}
