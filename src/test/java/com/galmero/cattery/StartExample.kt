/*
 * Smoke test that starts the app under Robolectric, feeds every widget data key through the sync
 * channel, then places each widget provider and prints the visible text it draws. Syncing comes
 * first so every widget has data when its update runs; the test fails if any widget shows no text.
 */
package com.galmero.cattery

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.widget.WidgetUpdater
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.place
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: the app under Robolectric as its host. MainActivity starts and registers its plugins (the
 * channels are printed); the Dart side syncs sample data over the widget channel, then the launcher places
 * each home-screen widget and what each one draws is printed.
 * Run it alone with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Read once, so every timestamp in the sample data is relative to the same instant.
     */
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        // The data value is a JSON string or a map, sent together with its key as one syncData
        // call.
        fun sync(key: String, data: Any) = dart.call("com.cattery.widget/sync", "syncData", mapOf("key" to key, "data" to data))
        sync("widget_locale", "en")
        sync("widget_todo_events", """{"items":[{"id":"1","title":"Vaccine","eventType":"vaccine","eventTimestamp":${now + day},"cats":[{"name":"Mimi"}]}]}""")
        sync("widget_breeding_plans", """{"plans":[{"id":"p1","status":1,"mother":{"name":"Luna"},"father":{"name":"Leo"},"currentDay":58,"countdownDay":7}]}""")
        // fedAtMs is 2 h (7,200,000 ms) before now, against a 180 min interval that is one hour
        // longer.
        sync("widget_feeding", """{"cats":[{"catId":"8","name":"Momo","fedAtMs":${now - 7_200_000},"intervalMinutes":180,"todayCount":3,"todayTarget":6}]}""")
        sync("widget_weight_guard", """{"syncedAt":$now,"litters":[{"cats":[{"catId":"2","name":"Cy","latestWeightG":380,"series7":[400,390,380],"alert":{"level":"urgent","dropGrams":20,"days":2}}]}]}""")
        sync("widget_daily_cat", """{"photos":[{"recordId":"r1","url":"http://127.0.0.1:9/p.jpg","catName":"Ace","dateMs":${now - 30 * day}}]}""")
        sync("widget_overview", mapOf("forSale" to 4, "minors" to 9, "breeding" to 2, "parents" to 6, "syncedAt" to now))
        sync("widget_finance", mapOf("income" to 1200, "expense" to 300, "syncedAt" to now))
        sync("widget_shop_orders", mapOf("shopOn" to true, "toShip" to 3, "todayCount" to 5, "canSeeMoney" to true, "syncedAt" to now))
        println("channels: " + dart.channels())
        // Runs after the plan sync that defines p1.
        println("labor: " + dart.call("com.cattery.widget/sync", "startLabor", mapOf("planId" to "p1", "motherName" to "Luna")).result)
        WidgetUpdater.widgetProviders.forEachIndexed { i, provider ->
            val view = place(provider, i + 1, 300, 320)
            val texts = mutableListOf<String>()
            fun collect(v: View) {
                // An invisible view is skipped along with its whole subtree, so hidden text never
                // counts.
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
                if (v is ViewGroup) for (c in 0 until v.childCount) collect(v.getChildAt(c))
            }
            collect(view)
            println("${provider.simpleName}: " + texts.joinToString(" | "))
            // Fails on the first provider that shows no visible text.
            assertTrue(texts.isNotEmpty())
        }
    }
}
