/*
 * Handles notification-click intents. It registers a click parser once per process, hands the
 * intent to PushClickHandler, starts the app's launcher activity in a new task, and schedules
 * exitRunnable on the main-thread handler 3000 ms later. onNewIntent repeats the hand-off and
 * launch and restarts that delay, and onDestroy cancels it.
 */
package com.galmero.cattery.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.cache.callback.ActionRunnable
import app.push.PushClickHandler
import app.push.VendorRegistrationGuard
import com.taobao.agoo.BaseNotifyClickActivity

class MfrMessageActivity : Activity() {
    internal val handler = Handler(Looper.getMainLooper())
    internal val exitRunnable = ActionRunnable(this, 21)
    private val notifier = PushClickHandler(this)
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // 荣耀点击解析器只登记一次
        synchronized(VendorRegistrationGuard::class.java) {
            if (!VendorRegistrationGuard.honorParserRegistered) {
                VendorRegistrationGuard.honorParserRegistered = true
                try {
                    // The parser is found by name through reflection, so a missing class or a
                    // failed cast lands in the catch instead of crashing onCreate.
                    val constructor = Class.forName("org.android.agoo.honor.HonorMsgParseImpl")
                        .getDeclaredConstructor()
                    constructor.isAccessible = true
                    val parser = constructor.newInstance()
                    BaseNotifyClickActivity.addNotifyListener(parser as BaseNotifyClickActivity.INotifyListener)
                } catch (e: Throwable) {
                    Log.w(
                        "VendorPush",
                        "荣耀点击解析器登记失败(友盟 SDK 升级改了类名?),荣耀冷启动点通知将只打开 App: $e",
                    )
                }
            }
        }
        notifier.onCreate(this, intent)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (launch != null) startActivity(launch)
        handler.postDelayed(exitRunnable, 3000L)
    }

    override fun onDestroy() {
        // Removing the pending callback stops exitRunnable from running after the activity is
        // gone.
        handler.removeCallbacks(exitRunnable)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        notifier.onNewIntent(intent)

        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (launch != null) startActivity(launch)

        // Removing before reposting keeps a single pending exitRunnable, so each new intent
        // restarts the 3000 ms window instead of adding a second callback.
        handler.removeCallbacks(exitRunnable)
        handler.postDelayed(exitRunnable, 3000L)
    }
}
