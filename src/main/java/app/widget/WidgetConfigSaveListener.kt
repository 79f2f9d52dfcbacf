/*
 * Click handler for one configuration option. It stores the option's value for this widget,
 * reports success to the widget host, asks the activity to update the widget, and closes the
 * screen.
 */
package app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View

import com.galmero.cattery.widgets.WidgetConfigureActivity

/** 保存所选配置项，返回结果并关闭配置界面。 */
class WidgetConfigSaveListener(val activity: WidgetConfigureActivity, val option: ConfigOption) : View.OnClickListener {
    override fun onClick(v: View?) {
        val kind = activity.widgetKind
        val appWidgetId = activity.appWidgetId
        val choice = option.value
        val sharedPreferences = activity.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
        // The key holds both kind and widget id, so for kind daily and id 12 it is cfg_daily_12,
        // and each widget instance keeps its own choice.
        sharedPreferences.edit().putString("cfg_" + kind + "_" + appWidgetId, choice).apply()
        // Returning RESULT_OK with the widget id tells the host that configuration succeeded.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        activity.sendWidgetUpdate()
        activity.finish()
    }
}
