/*
 * Pulls shop order data from the admin API and caches it as JSON state for the shop orders widget.
 * syncShopOrders can first fetch stats into "widget_shop_orders", then fetches up to three recent
 * orders into "widget_shop_orders_recent". Each cache is written only when its stored syncedAt is
 * not later than now, and the function reports whether anything was written.
 * scheduleShopOrdersFetch queues a ShopOrdersFetchWorker with a with_stats flag, but only while
 * hasShopOrdersWidget finds a placed widget.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.galmero.cattery.R
import com.galmero.cattery.widgets.ShopOrdersFetchWorker
import com.galmero.cattery.widgets.ShopOrdersWidgetProvider
import org.json.JSONArray
import org.json.JSONObject

object ShopOrdersSyncer {
    /**
     * Returns true when at least one cache was rewritten. Without an auth token nothing is fetched
     * and it returns false; a failed fetch leaves that section's cache untouched.
     */
    fun syncShopOrders(context: Context, withStats: Boolean): Boolean {
        if (WidgetPrefs.getAuthToken(context) == null) return false
        var changed = false

        if (withStats) {
            val nowMs = System.currentTimeMillis()
            val json = WidgetData.fetchApiJson(context, "/api/admin/work/statis")
            // The "data" object is read when present, else the root. A response with none of the
            // four fields gives a null snapshot, so an empty payload never overwrites cached
            // stats.
            val snapshot = json?.let {
                val data = it.optJSONObject("data") ?: it
                val shopOn = WidgetData.optFlexibleBoolean(data, "shop_on")
                val toShip = WidgetData.optInteger(data, "order_to_ship")
                val todayAmount = WidgetData.optBigDecimal(data, "order_today_amount")
                val todayCount = WidgetData.optInteger(data, "order_today_count")
                val next = ShopOrdersSnapshot(shopOn, toShip, todayAmount, todayCount)
                if (
                    next.shopOn == null &&
                    next.toShip == null &&
                    next.todayAmount == null &&
                    next.todayCount == null
                ) {
                    null
                } else {
                    next
                }
            }

            if (snapshot != null) {
                val current =
                    WidgetData.readJsonState(context, "widget_shop_orders")
                        ?: JSONObject()
                val currentSyncedAt = WidgetData.optLongValue(current, "syncedAt")
                // A stored value above 9999999999999 is divided by 1000 before the comparison,
                // e.g. 17000000000000000 becomes 17000000000000.
                val currentSyncedMs =
                    currentSyncedAt?.let { if (it > 9999999999999L) it / 1000 else it }
                // A stored sync time later than now blocks the write. Fields are merged into the
                // existing object, so a field missing from this response keeps its cached value.
                if (currentSyncedMs == null || currentSyncedMs <= nowMs) {
                    snapshot.shopOn?.let { current.put("shopOn", it) }
                    snapshot.toShip?.let { current.put("toShip", it) }
                    snapshot.todayCount?.let { current.put("todayCount", it) }
                    // canSeeMoney is read from the cached state, not from this response; when it
                    // is false, any stored amount is removed instead of updated.
                    val canSeeMoney =
                        WidgetData.optFlexibleBoolean(current, "canSeeMoney")
                    if (canSeeMoney == false) {
                        current.remove("todayAmount")
                    } else {
                        // The amount is stored as a plain decimal string, and a null amount leaves
                        // the old value in place.
                        snapshot.todayAmount?.let { current.put("todayAmount", it.toPlainString()) }
                    }
                    current.put("syncedAt", nowMs)
                    WidgetData.saveJsonState(context, "widget_shop_orders", current.toString())
                    changed = true
                }
            }
        }

        val nowMs = System.currentTimeMillis()
        val widgetContext = WidgetHelper.localizedContext(context)
        val listJson = WidgetData.fetchApiJson(
            context,
            "/api/admin/orders?page_num=1&page_size=3&status=1"
        )
        val orders = listJson?.let {
            val data = it.optJSONObject("data") ?: it
            // A missing list makes orders null and leaves the recent cache alone; an empty list
            // still writes an empty recent array.
            val list = data.optJSONArray("list") ?: return@let null
            WidgetData.toJsonObjects(list).mapNotNull { order ->
                val id = WidgetData.optLongValue(order, "id") ?: return@mapNotNull null
                val items = WidgetData.toJsonObjects(order.optJSONArray("items"))
                val firstItem = items.firstOrNull()
                var title =
                    firstItem?.let { item -> WidgetData.optNonEmptyString(item, "goods_name") }
                // If the first item has no goods_name, the first item that has one supplies the
                // title.
                if (title == null) {
                    for (item in items) {
                        title = WidgetData.optNonEmptyString(item, "goods_name")
                        if (title != null) break
                    }
                }
                var qtyTotal = 0
                for (item in items) {
                    val quantity = WidgetData.optInteger(item, "quantity") ?: 0
                    // Missing quantities count as 0, and negative ones are clamped to 0.
                    qtyTotal += if (quantity < 0) 0 else quantity
                }
                val itemsCount = items.size

                val goodsLine = title?.trim() ?: "—"
                val goodsName = goodsLine.ifEmpty { "—" }
                // A count is appended when there are several items or pieces: quantities 1 and 2
                // give 3, two items without quantities give 2, and one item of quantity 1 shows
                // only the name.
                val display = if (itemsCount > 1 || qtyTotal > 1) {
                    val pieces = if (qtyTotal > 0) qtyTotal else itemsCount
                    widgetContext.getString(R.string.widget_shop_orders_recent_item_pieces, goodsName, pieces)
                } else {
                    goodsName
                }

                // paid_at is preferred and created_at is the fallback; atMs stays null if neither
                // parses.
                val atMs =
                    WidgetData.parseTimestampMs(order.opt("paid_at"))
                        ?: WidgetData.parseTimestampMs(order.opt("created_at"))
                ShopOrderRow(id, display, atMs)
            }.take(3)
        }

        if (orders != null) {
            val current = WidgetData.readJsonState(context, "widget_shop_orders_recent")
            val currentSyncedAt = current?.let { WidgetData.optLongValue(it, "syncedAt") }
            // Unlike the stats cache, this syncedAt is compared without scaling, and the whole
            // cache is replaced rather than merged.
            if (currentSyncedAt == null || currentSyncedAt <= nowMs) {
                val recent = JSONArray()
                for (order in orders) {
                    val item = JSONObject()
                    item.put("id", order.id)
                    item.put("title", order.title)
                    order.atMs?.let { item.put("at", it) }
                    recent.put(item)
                }
                val wrapper = JSONObject()
                wrapper.put("recent", recent)
                wrapper.put("syncedAt", nowMs)
                WidgetData.saveJsonState(context, "widget_shop_orders_recent", wrapper.toString())
                changed = true
            } else if (changed) {
                return true
            }
        }

        return changed
    }

    fun scheduleShopOrdersFetch(context: Context, withStats: Boolean) {
        if (!hasShopOrdersWidget(context)) return
        try {
            // REPLACE under one unique name supersedes any pending or running request, so only the
            // latest withStats flag is used; the work waits for a connected network.
            val work = OneTimeWorkRequestBuilder<ShopOrdersFetchWorker>()
                .setInputData(workDataOf("with_stats" to withStats))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    "cattery_widget_shop_orders",
                    ExistingWorkPolicy.REPLACE,
                    work
                )
        } catch (e: Throwable) {
            Log.w("CatteryWidget", "商城订单拉取排程失败: ${e.message}")
        }
    }

    fun hasShopOrdersWidget(context: Context): Boolean {
        // Any failure while reading widget ids counts as no widget, which also stops scheduling.
        return try {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val ids = manager.getAppWidgetIds(
                ComponentName(appContext, ShopOrdersWidgetProvider::class.java)
            )
            ids.isNotEmpty()
        } catch (_: Throwable) {
            false
        }
    }
}
