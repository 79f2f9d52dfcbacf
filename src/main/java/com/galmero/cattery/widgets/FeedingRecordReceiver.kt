/*
 * Handles the feeding check-in broadcast built by the feeding widget and posts a feeding record to
 * the server. onReceive checks the action and the cat id, calls goAsync, and hands the extras and
 * the pending result to a FeedingRecordTask on WidgetUpdater's executor, so the receiver returns
 * at once. postFeedingRecord performs the blocking POST and reports success as the recorded
 * timestamp.
 */
package com.galmero.cattery.widgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.widget.FeedingRecordTask
import app.widget.WidgetHelper
import app.widget.WidgetPrefs
import app.widget.WidgetUpdater
import com.galmero.cattery.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class FeedingRecordReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This action string must match the one FeedingWidgetProvider puts on its check-in intent.
        if (intent.action != "com.example.cattery.WIDGET_FEED_RECORD") return
        val catId = intent.getStringExtra("cat_id")
        if (catId.isNullOrEmpty()) return
        val planId = intent.getStringExtra("plan_id")
        // A missing amount extra reads as 0.0.
        val amountMl = intent.getDoubleExtra("amount_ml", 0.0)
        // goAsync keeps the broadcast alive after onReceive returns. The task gets the
        // PendingResult so its work can finish off the main thread, and it gets the application
        // context so no receiver context outlives this call.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        WidgetUpdater.executor.execute(
            FeedingRecordTask(appContext, catId, planId, amountMl, pendingResult)
        )
    }

    companion object {
        /**
         * Returns fed_at in ms on a 2xx response. Returns null when the token or base URL is
         * missing, when catIdStr is not an integer, on any other response code, or when anything
         * throws. It does blocking network I/O, which Android refuses on the main thread.
         */
        fun postFeedingRecord(context: Context, catIdStr: String, planIdStr: String?, amountMl: Double): Long? {
            val token = WidgetPrefs.getAuthToken(context) ?: return null
            val base = WidgetPrefs.getApiBaseUrl(context) ?: return null
            val catId = catIdStr.toIntOrNull() ?: return null
            val fedAt = System.currentTimeMillis()
            val ctx = WidgetHelper.localizedContext(context)

            val body = JSONObject()
            body.put("cat_id", catId)
            body.put("fed_at", fedAt)
            body.put("amount_ml", amountMl)
            body.put("status", 1)
            body.put("notes", ctx.getString(R.string.app_shared_default_feeding_notes))
            // plan_id is sent only when it parses as an integer; a non-numeric plan id is silently
            // left out.
            if (planIdStr != null) {
                planIdStr.toIntOrNull()?.let { body.put("plan_id", it) }
            }

            var conn: HttpURLConnection? = null
            return try {
                // Trailing slashes are trimmed from the base so the path is not joined with a
                // double slash.
                conn = URL("${base.trimEnd('/')}/api/admin/cat/feedings")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", token)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                if (code in 200..299) {
                    fedAt
                } else {
                    Log.w("CatteryWidget", "打卡被拒: $code")
                    null
                }
            } catch (e: Throwable) {
                Log.w("CatteryWidget", "打卡请求异常: ${e.message}")
                null
            } finally {
                // Runs on every path, including failures that happen before conn is assigned.
                conn?.disconnect()
            }
        }
    }
}
