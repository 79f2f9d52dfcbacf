/*
 * Runs the widget WorkManager workers against a local fake API (Api) whose routes map a path to a
 * status and body, and whose files serve raw bytes. Each test seeds SharedPreferences, places
 * widgets of given ids and sizes, and runs one worker to completion. It then checks the JSON the
 * worker stored and the requests it logged, each kept as "METHOD path?query token". It also checks
 * the images left in the cache directory and the text the placed widget draws.
 */
package com.galmero.cattery.widgets

import android.graphics.Bitmap
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.galmero.cattery.R
import com.galmero.cattery.TestWork
import com.galmero.cattery.WidgetTesting.Api
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.drawn
import com.galmero.cattery.WidgetTesting.place
import com.galmero.cattery.WidgetTesting.prefs
import com.galmero.cattery.WidgetTesting.seed
import com.galmero.cattery.WidgetTesting.settle
import com.galmero.cattery.WidgetTesting.text
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetWorkersTest {
    /**
     * Read once per test instance. Seeded times and expected values are offsets from it, for
     * example an event one day (86 400 000 ms) ahead.
     */
    private val now = System.currentTimeMillis()
    private lateinit var work: WorkManager

    @Before
    fun setUp() {
        TestWork.resetSingletons()
        work = TestWork.init(app)
    }

    /**
     * Waits until WorkManager has accepted the request, lets settle() run it, then reads back its
     * final WorkInfo. The !! fails the test if WorkManager has no record of the id.
     */
    private fun run(request: OneTimeWorkRequest): WorkInfo {
        work.enqueue(request).result.get()
        settle()
        return work.getWorkInfoById(request.id).get()!!
    }

    /**
     * An 8 by 8 ARGB bitmap encoded as PNG, served for image URLs so the workers get decodable
     * bytes to cache.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun refreshFetchesEveryFeedAndRedraws() = Api().use { api ->
        api.routes["/api/admin/common/event/reminds"] = 200 to """{"list":[
            {"id":5,"event_status":0,"event_time":${now + 86_400_000},"event_time_str":"2030-01-02 09:30","name":"Vaccine","icon":"ic_vaccine","cats":[{"name":"Mimi","thumb":"${api.baseUrl}img/m.png"}]},
            {"id":6,"event_status":1,"name":"Done"}]}"""
        // Of the two reminds, only the one with event_status 0 is expected to be kept, giving
        // count 1. Its eventType is expected as vaccine, and its eventDateStr as the date part of
        // event_time_str, 2030-01-02.
        api.routes["/api/admin/cat/bepro/planes"] = 200 to """{"list":[{"id":3,"status":1,"mother":{"name":"Luna"},"currentDay":20}]}"""
        api.routes["/api/admin/cat/feedings"] = 200 to """{"list":[{"fed_at":${now - 60_000}}]}"""
        // Income comes as the string "300.5" and expense as the number 100, and both are expected
        // back as doubles, 300.5 and 100.0.
        api.routes["/api/admin/accounting/statistics"] = 200 to """{"data":{"total_income":"300.5","total_expense":100}}"""
        // event_date is in seconds, so dateMs is expected as now/1000*1000, the time cut to whole
        // seconds. photos is JSON text inside the JSON, and of its two entries only one is
        // expected to survive.
        api.routes["/api/admin/cat/record/v2"] = 200 to """{"list":[{"id":"r1","event_date":${now / 1000},"cat":{"name":"Ace"},"photos":"[{\"file_url\":\"${api.baseUrl}img/p.png\"},{\"url\":\"x.svg\"}]"}]}"""
        api.files["/img/m.png"] = png()
        api.files["/img/p.png"] = png()
        // The seeded cat was fed 9 000 000 ms (2.5 h) ago. The refresh should ask the feeding feed
        // for cat_id=8 with page_size=1, then move fedAtMs up to the feed's fed_at, one minute
        // ago.
        seed("auth_token" to "tok", "api_base_url" to api.baseUrl,
            "widget_feeding" to """{"cats":[{"catId":"8","name":"Momo","fedAtMs":${now - 9_000_000},"todayCount":0}]}""")
        place(TodoWidgetProvider::class.java, 1, 300, 300)

        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build()).state)

        val todos = JSONObject(prefs.getString("widget_todo_events", null)!!)
        assertEquals(1, todos.getInt("count"))
        assertEquals("vaccine", todos.getJSONArray("items").getJSONObject(0).getString("eventType"))
        assertEquals("2030-01-02", todos.getJSONArray("items").getJSONObject(0).getString("eventDateStr"))
        assertEquals(1, JSONObject(prefs.getString("widget_breeding_plans", null)!!).getInt("count"))
        val finance = JSONObject(prefs.getString("widget_finance", null)!!)
        assertEquals(300.5, finance.getDouble("income"), 0.0)
        assertEquals(100.0, finance.getDouble("expense"), 0.0)
        val cat = JSONObject(prefs.getString("widget_feeding", null)!!).getJSONArray("cats").getJSONObject(0)
        assertTrue(cat.getLong("fedAtMs") > now - 120_000)
        val photos = JSONObject(prefs.getString("widget_daily_cat", null)!!).getJSONArray("photos")
        assertEquals(1, photos.length())
        assertEquals(now / 1000 * 1000, photos.getJSONObject(0).getLong("dateMs"))
        assertTrue(api.requests.any { it.startsWith("GET /api/admin/cat/feedings?cat_id=8&page_size=1&page_num=0 tok") })
        // The order feed is not part of this refresh; ShopOrdersFetchWorker requests it, as the
        // last test shows.
        assertFalse(api.requests.any { it.contains("/api/admin/orders") })
        // Two cached files are expected, one for the cat thumb and one for the PNG photo.
        assertEquals(2, File(app.cacheDir, "widget_image_cache").list()!!.size)
        assertEquals("Vaccine", drawn(1).text(R.id.todo_event1_title))
    }

    @Test
    fun withoutTokenOnlyRedraws() = Api().use { api ->
        seed("api_base_url" to api.baseUrl, "widget_todo_events" to """{"items":[{"id":"1","title":"Bath"}]}""")
        place(TodoWidgetProvider::class.java, 1, 120, 120)
        seed("widget_todo_events" to """{"items":[{"id":"1","title":"Bath again"}]}""")
        run(OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build())
        assertTrue(api.requests.isEmpty())
        assertEquals("Bath again", drawn(1).text(R.id.todo_small_title))
    }

    @Test
    fun shopOrdersFetchMergesStatsAndRecentOrders() = Api().use { api ->
        api.routes["/api/admin/work/statis"] = 200 to """{"data":{"shop_on":1,"order_to_ship":4,"order_today_amount":"99.5","order_today_count":2}}"""
        api.routes["/api/admin/orders"] = 200 to """{"data":{"list":[{"id":12,"items":[{"goods_name":"Food","quantity":2}],"paid_at":"2030-01-02 10:00:00"}]}}"""
        // canSeeMoney false is seeded, so todayAmount is expected to be left out even though the
        // API sends order_today_amount. The income field then shows order_today_count, 2.
        seed("auth_token" to "tok", "api_base_url" to api.baseUrl, "widget_shop_orders" to """{"canSeeMoney":false}""")
        place(ShopOrdersWidgetProvider::class.java, 2, 300, 120)

        run(OneTimeWorkRequestBuilder<ShopOrdersFetchWorker>().build())
        val stats = JSONObject(prefs.getString("widget_shop_orders", null)!!)
        assertEquals(4, stats.getInt("toShip"))
        assertFalse(stats.has("todayAmount"))
        val recent = JSONObject(prefs.getString("widget_shop_orders_recent", null)!!).getJSONArray("recent").getJSONObject(0)
        assertEquals(12, recent.getLong("id"))
        // The title joins goods_name and quantity: "Food" and 2 give "Food · 2 pcs".
        assertEquals("Food · 2 pcs", recent.getString("title"))
        assertEquals("2", drawn(2).text(R.id.widget_todays_income_value))

        api.requests.clear()
        // With with_stats false only the orders path may be requested. Each logged request is
        // split on spaces to get its path, and the query is cut off.
        run(OneTimeWorkRequestBuilder<ShopOrdersFetchWorker>().setInputData(workDataOf("with_stats" to false)).build())
        assertEquals(listOf("/api/admin/orders"), api.requests.map { it.split(" ")[1].substringBefore("?") })
    }
}
