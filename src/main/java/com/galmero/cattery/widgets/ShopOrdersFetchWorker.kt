/*
 * Runs one shop-orders sync, passing a with_stats flag from the input data that is true when
 * absent. It redraws the orders widget only if the sync returns true.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.widget.ShopOrdersSyncer
import app.widget.WidgetUpdater

/**
 * 单次拉取商城订单的 WorkManager 任务：[ShopOrdersSyncer.syncShopOrders] 返回成功时刷新订单组件。
 * 拉取异常只记录日志，任务始终返回成功。
 */
class ShopOrdersFetchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val appCtx = applicationContext
        try {
            if (ShopOrdersSyncer.syncShopOrders(appCtx, inputData.getBoolean("with_stats", true))) {
                WidgetUpdater.refreshProvider(appCtx, ShopOrdersWidgetProvider::class.java)
            }
        } catch (e: Throwable) {
            Log.w("CatteryWidget", "商城订单拉取异常: ${e.message}")
        }
        // Success is returned even after an exception, so WorkManager never retries this work.
        return Result.success()
    }
}
