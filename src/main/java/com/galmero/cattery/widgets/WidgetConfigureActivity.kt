package com.galmero.cattery.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.widget.ConfigOption
import app.widget.CountdownComparator
import app.widget.NextFeedComparator
import app.widget.Palette
import app.widget.WidgetConfigSaveListener
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetUpdater
import com.galmero.cattery.R

/**
 * Configuration sheet shown when a widget is added to the home screen.
 */
class WidgetConfigureActivity : Activity() {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries an id.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Must be assigned before currentSelection or sendWidgetUpdate run. Both read it to build the
     * preference key and to pick the provider.
     */
    lateinit var widgetKind: String
    lateinit var localizedContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_configure)

        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a widget id there is nothing to configure or update, so the activity closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        widgetKind = intent?.getStringExtra("widget_kind") ?: run {
            val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)
            val className = info?.provider?.className.orEmpty()
            when {
                className.contains("BreedingWidgetProvider") -> "breeding"
                className.contains("FeedingWidgetProvider") -> "feeding"
                else -> "todo"
            }
        }

        // RESULT_OK is set before the user picks an option, so backing out still reports success
        // to the widget host. The widget is also refreshed immediately.
        setResult(Activity.RESULT_OK, Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId
        ))
        sendWidgetUpdate()

        localizedContext = WidgetHelper.localizedContext(this)
        val optionsContainer = findViewById<LinearLayout>(R.id.config_options_container)
        // Clears the container so the rows added below are the only rows in it.
        optionsContainer.removeAllViews()

        val titleText = findViewById<TextView>(R.id.config_title)
        titleText.text = localizedContext.getString(
            when (widgetKind) {
                "todo" -> R.string.widget_cfg_todo_title
                "breeding" -> R.string.widget_cfg_breeding_title
                else -> R.string.widget_cfg_focus_title
            }
        )
        val descriptionText = findViewById<TextView>(R.id.config_description)
        descriptionText.text = localizedContext.getString(
            when (widgetKind) {
                "todo" -> R.string.widget_cfg_todo_description
                "breeding" -> R.string.widget_cfg_breeding_description
                else -> R.string.widget_cfg_focus_description
            }
        )
        val selectedValue = currentSelection()

        val options = mutableListOf<ConfigOption>()
        val now = System.currentTimeMillis()
        when (widgetKind) {
            "todo" -> {
                options.add(ConfigOption("all", localizedContext.getString(R.string.widget_cfg_todo_all), null))
                options.add(ConfigOption("urgent", localizedContext.getString(R.string.widget_cfg_todo_urgent), null))
            }
            "breeding" -> {
                options.add(ConfigOption("", localizedContext.getString(R.string.widget_cfg_breeding_auto), null))
                // Each plan is brought to the current day with withDayAt(now) before sorting, and
                // its currentDay feeds the row description.
                val plans = WidgetData.loadBreedingPlans(this)
                    .map { it.withDayAt(now) }
                    .sortedWith(CountdownComparator(1))
                plans.forEach { plan ->
                    options.add(
                        ConfigOption(
                            value = plan.planId,
                            title = plan.pairLabel,
                            description = localizedContext.getString(
                                R.string.widget_cfg_breeding_item_day,
                                plan.currentDay
                            )
                        )
                    )
                }
            }
            else -> {
                options.add(ConfigOption("", localizedContext.getString(R.string.widget_cfg_focus_auto), null))
                options.add(ConfigOption("rotate", localizedContext.getString(R.string.widget_cfg_focus_rotate), null))
                val cats = WidgetData.loadFeedingCats(this)
                    .sortedWith(NextFeedComparator(now, 1))
                cats.forEach { cat ->
                    val title = cat.name.ifEmpty { "—" }
                    // Day count from the start timestamp when known, else the stored day
                    val bornAt = cat.birthdayMs
                    // A positive birthday gives daysBetween + 1, so a result of 0 shows as day 1.
                    // A missing or non-positive birthday falls back to the stored dayAgeDays.
                    val day = if (bornAt != null && bornAt > 0L) {
                        WidgetData.daysBetween(bornAt, now) + 1
                    } else {
                        cat.dayAgeDays
                    }
                    options.add(
                        ConfigOption(
                            value = cat.catId,
                            title = title,
                            description = localizedContext.getString(
                                R.string.feeding_widget_item_day,
                                day
                            )
                        )
                    )
                }
            }
        }

        options.forEachIndexed { index, option ->
            if (index > 0) {
                optionsContainer.addView(createDivider())
            }

            val isSelected = option.value == selectedValue
            // The view is inflated without a parent, so its layout params are set explicitly
            // below.
            val itemView = LayoutInflater.from(this).inflate(R.layout.widget_config_item, null, false)
            itemView.findViewById<TextView>(R.id.config_item_title).text = option.title
            val descView = itemView.findViewById<TextView>(R.id.config_item_description)
            if (!option.description.isNullOrEmpty()) {
                descView.visibility = View.VISIBLE
                descView.text = option.description
            } else {
                descView.visibility = View.GONE
            }
            val checkIcon = itemView.findViewById<ImageView>(R.id.config_item_check)
            // INVISIBLE keeps the check icon's space, so rows line up whether or not they are
            // selected.
            checkIcon.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
            itemView.setOnClickListener(WidgetConfigSaveListener(this, option))

            itemView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            optionsContainer.addView(itemView)
        }

        // The fixed rows have no description; only stored plans and cats have one.
        if (widgetKind != "todo" && options.none { it.description != null }) {
            // Only the fixed rows exist here, which means no plans or cats were loaded, so an
            // empty message follows them.
            optionsContainer.addView(createDivider())
            val emptyText = TextView(this).apply {
                text = localizedContext.getString(R.string.widget_cfg_empty)
                textSize = 12f
                setTextColor(palette().faint)
                setPadding(dp(20), dp(16), dp(20), dp(16))
            }
            optionsContainer.addView(emptyText)
        }
    }

    /**
     * Reads the stored choice for this kind and widget id from the "cattery_widgets" preferences,
     * returning "" when none is set.
     */
    private fun currentSelection(): String {
        val prefs = applicationContext.getSharedPreferences("cattery_widgets", MODE_PRIVATE)
        return prefs.getString("cfg_${widgetKind}_$appWidgetId", null) ?: ""
    }

    /**
     * A 1-pixel-high divider, inset 20dp from the start edge.
     */
    fun createDivider(): View {
        return View(this).apply {
            setBackgroundColor(palette().hairline)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1
            ).apply { marginStart = dp(20) }
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE straight to the provider class for this kind, limited to this
     * one widget id.
     */
    fun sendWidgetUpdate() {
        val intent = Intent(this, WidgetUpdater.providerForKind(widgetKind))
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        sendBroadcast(intent)
    }

    private fun colorOf(id: Int) = ContextCompat.getColor(this, id)
    /**
     * Converts dp to whole pixels by rounding; for example, 20dp at density 2.0 gives 40px.
     */
    fun dp(value: Int) = Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ))

    /**
     * Builds a new Palette from color resources on each call. Only `faint` and `hairline` are read
     * in this file.
     */
    private fun palette() = Palette(
        colorOf(R.color.widget_warm_paper),
        colorOf(R.color.widget_warm_ink),
        colorOf(R.color.widget_text_secondary),
        colorOf(R.color.widget_text_muted),
        colorOf(R.color.widget_gold_text),
        colorOf(R.color.widget_text_tertiary),
        colorOf(R.color.widget_alarm_crimson),
        colorOf(R.color.widget_alarm_amber_text),
        colorOf(R.color.widget_hairline),
        colorOf(R.color.widget_seal_red_bg)
    )

}
