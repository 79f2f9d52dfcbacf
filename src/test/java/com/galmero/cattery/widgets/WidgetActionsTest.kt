/*
 * Robolectric tests for the widgets' interactive paths: the configure screen, the feed button, the
 * finance and shop-order reveal timers and the labor notification actions. Each test seeds shared
 * preferences, then triggers a click, broadcast, alarm or channel call. It then checks both the
 * stored JSON and the redrawn widget. Network calls go to a local Api stub; its routes map a path
 * to a status and body, and its requests list records each call as method, path, token and body.
 */
package com.galmero.cattery.widgets

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import app.widget.WidgetData
import app.widget.WidgetSyncPlugin
import com.galmero.cattery.R
import com.galmero.cattery.WidgetTesting.Api
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.drawn
import com.galmero.cattery.WidgetTesting.link
import com.galmero.cattery.WidgetTesting.place
import com.galmero.cattery.WidgetTesting.prefs
import com.galmero.cattery.WidgetTesting.seed
import com.galmero.cattery.WidgetTesting.settle
import com.galmero.cattery.WidgetTesting.shown
import com.galmero.cattery.WidgetTesting.text
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetActionsTest {
    private val now = System.currentTimeMillis()

    @Test
    fun configureListsPlansAndSavesTheChoice() {
        seed("widget_breeding_plans" to """{"plans":[{"id":"p1","status":1,"mother":{"name":"Luna"},"father":{"name":"Leo"},"currentDay":12}]}""")
        val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java, Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("widget_kind", "breeding")).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.config_options_container)
        // Only children that hold a title view count as options, so the first row is the automatic
        // choice and the second is the seeded plan.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.config_item_title) != null }
        assertEquals(listOf("Automatic (nearest due date)", "Luna × Leo"), rows.map { it.findViewById<TextView>(R.id.config_item_title).text.toString() })
        // Picking the plan stores its id under cfg_breeding_<widgetId> and finishes with
        // RESULT_OK. The last update broadcast targets the breeding provider.
        rows[1].performClick()
        assertEquals("p1", prefs.getString("cfg_breeding_5", null))
        assertTrue(activity.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        val update = shadowOf(app).broadcastIntents.last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(BreedingWidgetProvider::class.java.name, update.component!!.className)
    }

    @Test
    fun configureWithoutWidgetIdCancels() {
        // The intent carries no EXTRA_APPWIDGET_ID, so the activity closes at once with
        // RESULT_CANCELED.
        val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java, Intent()).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /**
     * Momo was fed four hours ago on a 180-minute interval, so more than one interval has passed.
     * countDayMs is today's start, so todayCount 1 counts for today, and defaultAmountMl 12 is the
     * amount the button posts.
     */
    private fun seedFeeding() = seed("widget_feeding" to
        """{"cats":[{"catId":"8","planId":"3","name":"Momo","fedAtMs":${now - 4 * 3_600_000},"intervalMinutes":180,"todayCount":1,"todayTarget":6,"countDayMs":${WidgetData.startOfDayMs(now)},"defaultAmountMl":12}]}""")

    @Test
    fun feedButtonPostsTheFeedingAndCountsIt() = Api().use { api ->
        api.routes["/api/admin/cat/feedings"] = 201 to "{}"
        seed("auth_token" to "tok", "api_base_url" to api.baseUrl)
        seedFeeding()
        val view = place(FeedingWidgetProvider::class.java, 21, 300, 120)
        view.findViewById<android.view.View>(R.id.feed_button).performClick()
        settle()
        val post = api.requests.single()
        assertTrue(post.startsWith("POST /api/admin/cat/feedings tok "))
        // The recorded request ends with the JSON body after the token; the string ids 8 and 3
        // arrive as numbers and the amount as 12.0.
        val body = JSONObject(post.substringAfter("tok "))
        assertEquals(8, body.getInt("cat_id"))
        assertEquals(3, body.getInt("plan_id"))
        assertEquals(12.0, body.getDouble("amount_ml"), 0.0)
        val cat = JSONObject(prefs.getString("widget_feeding", null)!!).getJSONArray("cats").getJSONObject(0)
        // A successful post raises the stored count from 1 to 2 and redraws widget 21 with the
        // done mark.
        assertEquals(2, cat.getInt("todayCount"))
        assertTrue(drawn(21).shown(R.id.feed_done))
    }

    @Test
    fun rejectedFeedPostChangesNothing() = Api().use { api ->
        api.routes["/api/admin/cat/feedings"] = 500 to "{}"
        seed("auth_token" to "tok", "api_base_url" to api.baseUrl)
        seedFeeding()
        val before = prefs.getString("widget_feeding", null)
        // Sends the feed action straight to the receiver instead of clicking the widget; the stub
        // answers 500.
        app.sendBroadcast(Intent(app, FeedingRecordReceiver::class.java).setAction("com.example.cattery.WIDGET_FEED_RECORD")
            .putExtra("cat_id", "8"))
        settle()
        assertEquals(1, api.requests.size)
        // Exactly one attempt is made, and the stored feeding JSON is unchanged after the failure.
        assertEquals(before, prefs.getString("widget_feeding", null))
    }

    @Test
    fun financeRevealSetsMaskAlarmAndMaskEndsIt() {
        // Only net is given, so the revealed amount is -50, formatted with sign, currency and two
        // decimals.
        seed("widget_finance" to """{"net":-50}""")
        place(FinanceWidgetProvider::class.java, 71, 120, 120)
        app.sendBroadcast(Intent(app, FinanceRevealReceiver::class.java).setAction(FinanceRevealReceiver.ACTION_FINANCE_REVEAL))
        assertEquals("-¥ 50.00", drawn(71).text(R.id.widget_finance_amount))
        val until = prefs.getLong("widget_finance_revealed_until", 0)
        // The reveal deadline must fall 14 to 21 seconds after the test's start time, which leaves
        // slack for time spent during the test; the scheduled alarm fires at that exact deadline.
        assertTrue(until in now + 14_000..now + 16_000 + 5_000)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(until, alarm.triggerAtTime)
        // Firing the alarm's PendingIntent plays the part of the deadline passing: the key is
        // removed and the mask is drawn again.
        alarm.operation!!.send()
        settle()
        assertFalse(prefs.contains("widget_finance_revealed_until"))
        assertTrue(drawn(71).shown(R.id.widget_finance_mask))
    }

    @Test
    fun ordersRevealOnlyWithMoneyAccess() {
        seed("widget_shop_orders" to """{"shopOn":true,"todayAmount":88,"canSeeMoney":true,"syncedAt":$now}""")
        val view = place(ShopOrdersWidgetProvider::class.java, 81, 300, 120)
        // Called for its effect, not its value: the next checks expect widget 81 redrawn with the
        // amount shown and a future reveal deadline stored.
        view.link(R.id.widget_shop_orders_revenue)
        assertEquals("¥88", drawn(81).text(R.id.widget_shop_orders_revenue_amount))
        assertTrue(prefs.getLong("widget_shop_orders_revealed_until", 0) > now)
        // The mask action clears the deadline before it runs out.
        app.sendBroadcast(Intent(app, ShopOrdersRevealReceiver::class.java).setAction(ShopOrdersRevealReceiver.ACTION_ORDERS_MASK))
        settle()
        assertFalse(prefs.contains("widget_shop_orders_revealed_until"))

        // Reseeded without canSeeMoney, a reveal request stores no deadline, so the amount stays
        // hidden.
        seed("widget_shop_orders" to """{"shopOn":true,"todayAmount":88,"syncedAt":$now}""")
        app.sendBroadcast(Intent(app, ShopOrdersRevealReceiver::class.java).setAction(ShopOrdersRevealReceiver.ACTION_ORDERS_REVEAL))
        settle()
        assertFalse(prefs.contains("widget_shop_orders_revealed_until"))
    }

    @Test
    fun laborNotificationActionsCountBirthsAndEnd() {
        // A real FlutterEngine hosts the plugin, so the startLabor call reaches it over the
        // com.cattery.widget/sync channel.
        val engine = FlutterEngine(app)
        engine.plugins.add(WidgetSyncPlugin())
        engine.dartExecutor.call("com.cattery.widget/sync", "startLabor", mapOf("planId" to "p1", "motherName" to "Luna"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The labor notification uses id 9101 on channel labor_mode, and tapping it opens breeding
        // plan p1.
        val notification = nm.getNotification(9101)
        assertEquals("labor_mode", notification.channelId)
        assertEquals("cattery://app/breeding?planId=p1", shadowOf(notification.contentIntent).savedIntent.dataString)
        // Action 0 records a birth: kittenCount goes to 1 and lastBornMs is stamped no earlier
        // than the test start.
        notification.actions[0].actionIntent.send()
        settle()
        val state = JSONObject(prefs.getString("widget_labor_state", null)!!)
        assertEquals(1, state.getInt("kittenCount"))
        assertTrue(state.getLong("lastBornMs") >= now)
        // Action 1 ends labor: the stored state becomes inactive and the notification is removed.
        nm.getNotification(9101).actions[1].actionIntent.send()
        settle()
        assertFalse(JSONObject(prefs.getString("widget_labor_state", null)!!).getBoolean("active"))
        assertNull(nm.getNotification(9101))
    }
}
