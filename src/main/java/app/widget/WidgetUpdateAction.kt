/*
 * Wraps one RemoteViews build as a no-argument function. kind chooses which builder runs on the
 * given provider.
 */
package app.widget

import android.content.Context
import android.widget.RemoteViews

import com.galmero.cattery.widgets.CalendarWidgetProvider

class WidgetUpdateAction(
    private val provider: CatteryWidgetBase,
    private val context: Context,
    private val widgetContext: Context,
    private val nowMs: Long,
    private val slot: WidgetSlot,
    private val kind: Int,
) : () -> RemoteViews? {
    /**
     * kind 0 uses full views, except that CalendarWidgetProvider gets compact ones. kind 1 always
     * uses compact views, and any other kind uses buildViews.
     */
    override fun invoke(): RemoteViews? = when (kind) {
        0 -> when (provider) {
            is CalendarWidgetProvider -> provider.buildCompactViews(context, widgetContext, nowMs, slot)
            else -> provider.buildFullViews(context, widgetContext, nowMs, slot)
        }
        1 -> provider.buildCompactViews(context, widgetContext, nowMs, slot)
        else -> provider.buildViews(context, widgetContext, nowMs, slot)
    }
}
