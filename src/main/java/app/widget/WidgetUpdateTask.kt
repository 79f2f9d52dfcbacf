/*
 * Renders every requested widget id on whatever thread runs this Runnable. One localized context
 * and one timestamp serve the whole batch, so all widgets agree. Each id has its own try, so one
 * failing widget doesn't stop the rest.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log

/**
 * The widget update task of CatteryWidgetBase: per id, the size from the widget options picks the
 * builder (0 small, 1 medium, 2 large; a provider without a large layout shows the medium one), then
 * updateAppWidget. The pending broadcast always finishes.
 */
class WidgetUpdateTask(
    private val context: Context,
    private val ids: IntArray,
    private val provider: CatteryWidgetBase,
    private val pendingResult: BroadcastReceiver.PendingResult?,
    private val manager: AppWidgetManager,
) : Runnable {
    override fun run() {
        try {
            val localized = WidgetHelper.localizedContext(context)
            val now = System.currentTimeMillis()
            for (id in ids) {
                try {
                    val options = manager.getAppWidgetOptions(id)
                    val slot = WidgetSlot(
                        id,
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                    )
                    val size = sizeKind(slot)
                    // A null from the chosen size retries with medium; if that is null too,
                    // continue skips updateAppWidget for this id.
                    val views = WidgetUpdateAction(provider, context, localized, now, slot, size).invoke()
                        ?: WidgetUpdateAction(provider, context, localized, now, slot, 1).invoke()
                        ?: continue
                    manager.updateAppWidget(id, views)
                } catch (e: Throwable) {
                    Log.w("CatteryWidget", "组件 $id 绘制失败: ${e.message}", e)
                }
            }
        } finally {
            // Finishing here, even after a Throwable, ends the asynchronous broadcast; with a null
            // pendingResult there is nothing to finish.
            pendingResult?.finish()
        }
    }

    companion object {
        /** Under 180 dp wide: small; under 180 dp high: medium; else large. Unknown sizes get medium. */
        fun sizeKind(slot: WidgetSlot): Int = when {
            // Examples: 0×0 gives 1, 150×300 gives 0, 250×110 gives 1, and 250×250 gives 2.
            slot.widthDp <= 0 || slot.heightDp <= 0 -> 1
            slot.widthDp < 180 -> 0
            slot.heightDp < 180 -> 1
            else -> 2
        }
    }
}
