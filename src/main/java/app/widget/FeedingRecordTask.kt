/*
 * A Runnable that posts a feeding record for a cat and then finishes the broadcast's
 * PendingResult, whether or not the post succeeds.
 */
package app.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.galmero.cattery.widgets.FeedingRecordReceiver
import com.galmero.cattery.widgets.FeedingWidgetProvider

class FeedingRecordTask(
    private val context: Context,
    private val catId: String,
    private val planId: String?,
    private val amountMilliliter: Double,
    private val pendingResult: BroadcastReceiver.PendingResult
) : Runnable {

    override fun run() {
        try {
            // A null id means no record was created, so the local data and the widget stay
            // unchanged. Otherwise the feeding is stored locally and the feeding widget is
            // refreshed.
            val recordId = FeedingRecordReceiver.postFeedingRecord(context, catId, planId, amountMilliliter)
            if (recordId != null) {
                WidgetData.recordFeeding(context, catId, recordId)
                WidgetUpdater.refreshProvider(context, FeedingWidgetProvider::class.java)
            }
        } catch (e: Throwable) {
            // 失败时只记日志 PendingResult 仍在 finally 中结束
            Log.w("CatteryWidget", "打卡失败: ${e.message}")
        } finally {
            pendingResult.finish()
        }
    }
}
