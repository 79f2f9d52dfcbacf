package com.galmero.cattery.widgets

import android.content.Context
import android.graphics.Bitmap
import app.widget.FeedingCat
import app.widget.TodoEvent
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetSlot
import app.widget.WidgetUpdateTask
import com.galmero.cattery.R
import com.galmero.cattery.WidgetTesting.Api
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.place
import com.galmero.cattery.WidgetTesting.seed
import java.io.ByteArrayOutputStream
import java.util.Calendar
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val day = 86_400_000L

    @Test
    fun sizeChoiceAndFallbackToMedium() {
        // A first size under 180 gives 0. At 180 or more the second size decides: under 180 gives
        // 1 and 180 or more gives 2. 0×0 falls back to 1.
        assertEquals(0, WidgetUpdateTask.sizeKind(WidgetSlot(1, 179, 400)))
        assertEquals(1, WidgetUpdateTask.sizeKind(WidgetSlot(1, 180, 179)))
        assertEquals(2, WidgetUpdateTask.sizeKind(WidgetSlot(1, 180, 180)))
        assertEquals(1, WidgetUpdateTask.sizeKind(WidgetSlot(1, 0, 0)))
        // Finance placed at 300×300 still draws its masked view.
        val large = place(FinanceWidgetProvider::class.java, 3, 300, 300)
        assertNotNull(large.findViewById(R.id.widget_finance_masked))
    }

    @Test
    fun chosenLanguageSwitchesStringsAndPlurals() {
        // zh-Hant is kept as chosen, while an unsupported fr resolves to zh-Hans and its
        // simplified strings.
        seed("widget_locale" to "zh-Hant")
        val hant = WidgetHelper.localizedContext(app)
        assertEquals("zh-Hant", WidgetHelper.loadLocale(app))
        assertEquals("分鐘", hant.getString(R.string.widget_label_duration_minutes))
        seed("widget_locale" to "fr")
        assertEquals("zh-Hans", WidgetHelper.loadLocale(app))
        assertEquals("分钟", WidgetHelper.localizedContext(app).getString(R.string.widget_label_duration_minutes))
        seed("widget_locale" to "en")
        val en = WidgetHelper.localizedContext(app)
        // English plurals are picked by count; 90 minutes becomes 1.5 hours, and a negative
        // duration is clamped to 0 min.
        assertEquals("1 day overdue", WidgetHelper.getLocalizedString(en, "w_todo_status_overdue", 1, 1))
        assertEquals("3 days overdue", WidgetHelper.getLocalizedString(en, "w_todo_status_overdue", 3, 3))
        assertEquals("1.5" to "hours", WidgetData.formatDurationHours(en, 90))
        assertEquals("0" to "min", WidgetData.formatDurationHours(en, -5))
    }

    @Test
    fun deepLinksCarryOnlyGivenIds() {
        // With a first argument of 7 neither id is attached; with 4 the catId is attached and the
        // null planId is skipped. A null id leaves the breeding path bare, and the space in an
        // order id is encoded as %20.
        assertEquals("cattery://app/feeding", WidgetHelper.buildFeedingUri(7, "1", "2").toString())
        assertEquals("cattery://app/feeding?catId=1", WidgetHelper.buildFeedingUri(4, "1", null).toString())
        assertEquals("cattery://app/breeding", WidgetHelper.buildBreedingUri(null).toString())
        assertEquals("cattery://app/orders?orderId=a%20b", WidgetHelper.buildOrdersUri("a b").toString())
        val a = WidgetHelper.buildOpenPendingIntent(app, WidgetHelper.buildTodoUri(1, null))
        val b = WidgetHelper.buildOpenPendingIntent(app, WidgetHelper.buildTodoUri(3, null))
        assertTrue(a != b)
    }

    @Test
    fun todoParsingAndOrder() {
        val now = System.currentTimeMillis()
        // a's timestamp is in microseconds, "no id" lacks an id, b has only a date string from
        // 2001, and c is due tomorrow.
        seed("widget_todo_events" to """{"items":[
            {"id":"a","title":"later","eventTimestamp":${(now + 5 * day) * 1000}},
            {"title":"no id"},
            {"id":"b","title":"date only","eventDateStr":"2001-02-03","eventType":"bathing"},
            {"id":"c","title":"soon","eventTimestamp":${now + day}}]}""")
        val events = WidgetData.loadTodoEvents(app).map { it.withDaysUntil(now) }.sortedWith(TodoEvent.ORDER)
        // The id-less item is dropped. b, long overdue, sorts first, then c at 1 day and a at 5,
        // which shows the microsecond value was scaled back to milliseconds; c has no eventType
        // and reads as custom.
        assertEquals(listOf("b", "c", "a"), events.map { it.id })
        assertTrue(events[0].isOverdue)
        assertEquals("custom", events[1].eventType)
        assertEquals(5, events[2].daysUntil)
    }

    @Test
    fun breedingPlansKeepActiveAndCountFromBreedingDate() {
        val breed = WidgetData.startOfDayMs(System.currentTimeMillis() - 10 * day)
        // Plan 1 has a breeding date ten days back, plan 2 has only a currentDay, and plan 3 has
        // status 2.
        val plans = WidgetData.parseBreedingPlans(JSONArray("""[
            {"id":1,"status":1,"breedDay":63,"actual_breeding_date":$breed,"currentDay":99},
            {"id":2,"status":1,"currentDay":60},
            {"id":3,"status":2}]"""))
        assertEquals(listOf("1", "2"), plans.map { it.id })
        // Plan 1's currentDay is recounted from the breeding date, giving 10 instead of the stored
        // 99, and its countdown is 63 − 10 = 53. Plan 2 keeps currentDay 60 and counts down 5, and
        // the status 2 plan is dropped.
        assertEquals(10, plans[0].currentDay)
        assertEquals(53, plans[0].countdownDay)
        assertEquals(5, plans[1].countdownDay)
    }

    @Test
    fun feedingRules() {
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 22); set(Calendar.MINUTE, 0) }
        val cat = FeedingCat("1", null, "a", null, null, 0, null, cal.timeInMillis, 90, true, 3, 6, cal.timeInMillis)
        val next = Calendar.getInstance().apply { timeInMillis = cat.getNextFeedMs()!! }
        // From a 22:00 feed, the next feed lands at 06:00 on the following calendar day.
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(1, WidgetData.daysBetween(cal.timeInMillis, next.timeInMillis))
        // Two days later, the count started today is stale and reads 0.
        assertEquals(0, cat.getTodayCountAt(cal.timeInMillis + 2 * day))
        seed("widget_feeding" to """{"cats":[{"catId":5,"todayCount":4,"countDayMs":${WidgetData.startOfDayMs(cal.timeInMillis - day)}}]}""")
        // The stored count of 4 belongs to yesterday, so recording resets it to 1, and a second
        // record a minute later makes 2; the numeric catId 5 matches the string "5".
        WidgetData.recordFeeding(app, "5", cal.timeInMillis)
        assertEquals(1, WidgetData.loadFeedingCats(app)[0].todayCount)
        WidgetData.recordFeeding(app, "5", cal.timeInMillis + 60_000)
        assertEquals(2, WidgetData.loadFeedingCats(app)[0].todayCount)
    }

    @Test
    fun weightGuardKeepsFirstCatAndPositiveSeries() {
        seed("widget_weight_guard" to """{"litters":[
            {"planId":"1","cats":[{"catId":"x","name":"A","series7":[300,"bad",0,310]},{"catId":"y","alert":{"dropGrams":9}}]},
            {"planId":"2","cats":[{"catId":"x","name":"dup"}]}]}""")
        val cats = WidgetData.loadWeightGuard(app)
        // The duplicate x from litter 2 is skipped and the first one is kept. y has no name and
        // gets an empty string, and its alert, which holds only dropGrams, parses to null.
        assertEquals(listOf("A", ""), cats.map { it.name })
        // The non-numeric and zero entries are dropped from the series.
        assertEquals(listOf(300.0, 310.0), cats[0].series)
        assertNull(cats[1].alert)
        // A single point is not enough for a sparkline.
        assertNull(WidgetHelper.sparkline(app, 60f, listOf(1.0), 0))
    }

    @Test
    fun syncedAgoAndTimestamps() {
        val now = System.currentTimeMillis()
        val en = WidgetHelper.localizedContext(app)
        // Nine days back gives no text; two hours back gives the hour form.
        assertNull(WidgetData.formatSyncedAgo(en, now - 9 * day, now))
        assertEquals("Synced 2 hours ago", WidgetData.formatSyncedAgo(en, now - 2 * 3_600_000, now))
        // Seconds are scaled up to milliseconds, a 16-digit microsecond string is scaled down, and
        // a date string is rejected.
        assertEquals(1_700_000_000_000, WidgetData.parseTimestampMs(1_700_000_000))
        assertEquals(1_700_000_000_000, WidgetData.parseTimestampMs("1700000000000000"))
        assertNull(WidgetData.parseTimestampMs("2024-01-02"))
    }

    @Test
    fun imagesComeFromTheCacheUnlessCritical() = Api().use { api ->
        api.files["/a.png"] = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val url = api.baseUrl + "a.png"
        // Asked with 12 and nothing cached, loadImage returns null without making a request. With
        // 4 it downloads once, and after that 12 is served from the cache with no new request.
        assertNull(WidgetHelper.loadImage(app, 12, url))
        assertTrue(api.requests.isEmpty())
        assertNotNull(WidgetHelper.loadImage(app, 4, url))
        assertEquals(1, api.requests.size)
        assertNotNull(WidgetHelper.loadImage(app, 12, url))
        assertEquals(1, api.requests.size)
        // An uncached, missing file yields null.
        assertNull(WidgetHelper.loadCachedImage(app, api.baseUrl + "missing.png", 100, true))
    }

    @Test
    fun apiAcceptsOnlyOkJsonObjects() = Api().use { api ->
        api.routes["/ok"] = 200 to """{"a":1}"""
        api.routes["/list"] = 200 to "[1]"
        api.routes["/created"] = 201 to """{"a":1}"""
        // Before a token and base URL are seeded the call returns null. Every recorded request
        // carries tok, so none was sent at that point.
        assertNull(WidgetData.fetchApiJson(app, "/ok"))
        seed("auth_token" to "tok", "api_base_url" to api.baseUrl)
        assertEquals(1, WidgetData.fetchApiJson(app, "/ok")!!.getInt("a"))
        // A JSON array body and a 201 status both give null; only a 200 with an object is
        // accepted.
        assertNull(WidgetData.fetchApiJson(app, "/list"))
        assertNull(WidgetData.fetchApiJson(app, "/created"))
        assertTrue(api.requests.all { it.contains(" tok") })
    }
}
