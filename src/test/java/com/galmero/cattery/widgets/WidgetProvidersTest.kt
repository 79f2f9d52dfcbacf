package com.galmero.cattery.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.widget.WidgetUpdater
import com.galmero.cattery.R
import com.galmero.cattery.TestWork
import com.galmero.cattery.WidgetTesting.app
import com.galmero.cattery.WidgetTesting.drawn
import com.galmero.cattery.WidgetTesting.link
import com.galmero.cattery.WidgetTesting.manager
import com.galmero.cattery.WidgetTesting.place
import com.galmero.cattery.WidgetTesting.prefs
import com.galmero.cattery.WidgetTesting.seed
import com.galmero.cattery.WidgetTesting.settle
import com.galmero.cattery.WidgetTesting.shown
import com.galmero.cattery.WidgetTesting.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetProvidersTest {
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L

    @Test
    fun breedingShowsSoonestPlanAndPinnedPlan() {
        // p1 is 5 days from its due date and p2 is 35; p3 has status 0 and is left out.
        seed("widget_breeding_plans" to """{"plans":[
            {"id":"p1","status":1,"mother":{"name":"Luna"},"father":{"name":"Leo"},"currentDay":60,"countdownDay":5},
            {"id":"p2","status":1,"mother":{"name":"Mia"},"father":{"name":"Max"},"currentDay":30,"countdownDay":35},
            {"id":"p3","status":0,"mother":{"name":"Gone"}}]}""")
        val compact = place(BreedingWidgetProvider::class.java, 11, 300, 120)
        // The medium layout leads with the soonest plan, p1, and lists the next one, p2, in its
        // table, whose link targets p2.
        assertEquals("Luna × Leo", compact.text(R.id.breeding_compact_pair))
        assertEquals("Mia × Max", compact.text(R.id.breeding_table_pair))
        assertEquals("5", compact.text(R.id.breeding_days))
        assertEquals("cattery://app/breeding?planId=p2", compact.link(R.id.breeding_table_module))
        // Pinning p2 for widget 12 makes the small layout show it instead of the soonest plan, as
        // the mother's name and current day.
        seed("cfg_breeding_12" to "p2")
        val full = place(BreedingWidgetProvider::class.java, 12, 120, 120)
        assertEquals("Mia · Day 30", full.text(R.id.breeding_full_pair))
        assertEquals("cattery://app/breeding?planId=p2", full.link(R.id.widget_root))
    }

    @Test
    fun feedingShowsDueCatAndCheckInButton() {
        // Kiki was fed one minute ago; Momo was fed 170 minutes ago on a 180-minute interval, so
        // Momo is the one nearest to due.
        seed("widget_feeding" to """{"cats":[
            {"catId":"7","planId":"3","name":"Kiki","fedAtMs":${now - 60_000},"intervalMinutes":180,"todayCount":2,"todayTarget":6,"countDayMs":$now},
            {"catId":"8","name":"Momo","fedAtMs":${now - 170 * 60_000},"intervalMinutes":180,"todayCount":1,"todayTarget":6,"countDayMs":$now}]}""")
        val compact = place(FeedingWidgetProvider::class.java, 21, 300, 120)
        assertEquals("Momo", compact.text(R.id.feed_name))
        // 180 − 170 leaves 10 minutes; 9 is accepted in case a minute boundary passes before the
        // widget is drawn.
        assertTrue(compact.text(R.id.feed_elapsed) in setOf("9", "10"))
        // Momo has no planId, so the link carries only catId.
        assertEquals("cattery://app/feeding?catId=8", compact.link(R.id.widget_root))
        // Pinning Kiki, who was just fed, shows the done state and a link that carries both catId
        // and planId.
        seed("cfg_feeding_22" to "7")
        val full = place(FeedingWidgetProvider::class.java, 22, 120, 120)
        assertTrue(full.shown(R.id.feed_done_full))
        assertEquals("cattery://app/feeding?catId=7&planId=3", full.link(R.id.widget_root))
    }

    @Test
    fun weightGuardPutsAlertFirst() {
        // Bo was weighed today and has no alert; Cy has an urgent alert for a 15 g drop over 2
        // days.
        seed("widget_weight_guard" to """{"syncedAt":$now,"litters":[{"planId":"1","litterName":"A","cats":[
            {"catId":"1","name":"Bo","latestWeightG":410,"weighedToday":true},
            {"catId":"2","name":"Cy","latestWeightG":380.6,"series7":[400,395,381],"alert":{"level":"urgent","dropGrams":15,"days":2}}]}]}""")
        val full = place(WeightGuardWidgetProvider::class.java, 31, 120, 120)
        // The alert puts Cy first even though Bo is listed first, and 380.6 g is drawn rounded to
        // 381.
        assertEquals("Cy", full.text(R.id.weight_single_name))
        assertEquals("381", full.text(R.id.weight_single_kg))
        // Cy's three-point series7 is enough for the sparkline to be drawn.
        assertTrue(full.shown(R.id.weight_single_spark))
        assertEquals("cattery://app/weight?catId=2", full.link(R.id.weight_open_surface))
        val compact = place(WeightGuardWidgetProvider::class.java, 32, 300, 120)
        assertEquals("Cy", compact.text(R.id.weight_compact_row_1_name))
        assertEquals("Bo", compact.text(R.id.weight_compact_row_2_name))
        assertEquals("Weighed today", compact.text(R.id.weight_compact_row_2_subtitle))
    }

    @Test
    fun dailyCatPicksOnThisDayPhoto() {
        // This is exactly one calendar year back, so r2 falls on this day, while r1, 40 days old,
        // does not.
        val lastYear = java.util.Calendar.getInstance().apply { add(java.util.Calendar.YEAR, -1) }.timeInMillis
        seed("widget_daily_cat" to """{"photos":[
            {"recordId":"r1","url":"http://127.0.0.1:9/a.jpg","catName":"Nini","dateMs":${now - 40 * day}},
            {"recordId":"r2","url":"http://127.0.0.1:9/b.jpg","catName":"Ace","dateMs":$lastYear,"typeText":"Birthday"}]}""")
        val compact = place(DailyCatWidgetProvider::class.java, 41, 300, 120)
        assertEquals("Ace", compact.text(R.id.daily_cat_name))
        // The on-this-day photo is chosen over the other one, and its typeText becomes the meta
        // line.
        assertEquals("Ace", compact.text(R.id.daily_caption))
        assertTrue(compact.shown(R.id.daily_label))
        assertEquals("Birthday", compact.text(R.id.daily_meta))
        assertEquals("cattery://app/record?recordId=r2", compact.link(R.id.widget_root))
        // An empty string counts as no data: the small layout draws the empty state and links to a
        // new record.
        seed("widget_daily_cat" to "")
        val empty = place(DailyCatWidgetProvider::class.java, 42, 120, 120)
        assertTrue(empty.shown(R.id.daily_empty))
        assertEquals("cattery://app/record/new", empty.link(R.id.widget_root))
    }

    @Test
    fun overviewMergesOverdueCountFromTodos() {
        seed("widget_overview" to """{"forSale":4,"minors":9,"breeding":2,"parents":6,"syncedAt":${now - 5 * 60_000}}""",
            "widget_todo_events" to """{"items":[{"id":"1","title":"x","eventTimestamp":${now - 2 * day}}]}""")
        val compact = place(OverviewWidgetProvider::class.java, 51, 300, 120)
        assertEquals("4", compact.text(R.id.widget_overview_value_0))
        assertEquals("1", compact.text(R.id.widget_overview_value_1))
        assertEquals("2", compact.text(R.id.widget_overview_value_2))
        assertEquals("6", compact.text(R.id.widget_overview_value_3))
        assertEquals("Synced 5 min ago", compact.text(R.id.widget_overview_synced))
        assertEquals("cattery://app/todo?filter=overdue", compact.link(R.id.widget_overview_cell_1))
        // The small layout shows only the overdue count and opens the overdue filter.
        val full = place(OverviewWidgetProvider::class.java, 52, 120, 120)
        assertEquals("1", full.text(R.id.widget_overview_value_0))
        assertEquals("cattery://app/todo?filter=overdue", full.link(R.id.widget_root))
    }

    @Test
    fun calendarListsUpcomingPlansAndTodos() {
        seed("widget_breeding_plans" to """{"plans":[{"id":"p1","status":1,"mother":{"name":"Luna"},"currentDay":60,"countdownDay":3}]}""",
            "widget_todo_events" to """{"items":[{"id":"9","title":"Deworm","eventType":"deworming","eventTimestamp":${now + 1 * day}}]}""")
        val large = place(CalendarWidgetProvider::class.java, 61, 300, 320)
        assertEquals("Deworm", large.text(R.id.widget_calendar_upcoming_title_1))
        assertTrue(large.shown(R.id.widget_calendar_upcoming_row_2))
        assertFalse(large.shown(R.id.widget_calendar_upcoming_row_3))
        assertEquals("cattery://app/todo?eventId=9", large.link(R.id.widget_calendar_upcoming_row_1))
        assertEquals("cattery://app/breeding?planId=p1", large.link(R.id.widget_calendar_upcoming_row_2))
        val small = place(CalendarWidgetProvider::class.java, 62, 120, 120)
        assertTrue(small.shown(R.id.widget_calendar_image))
        assertEquals("cattery://app/todo", small.link(R.id.widget_calendar_add))
    }

    @Test
    fun financeIsMaskedUntilRevealed() {
        seed("widget_finance" to """{"income":1200.5,"expense":"200","syncedAt":$now}""")
        // The widget starts masked: only the currency sign and placeholder marks are drawn until a
        // tap reveals the amount.
        val compact = place(FinanceWidgetProvider::class.java, 71, 300, 120)
        assertTrue(compact.shown(R.id.widget_finance_masked))
        assertEquals("¥ ∗∗∗∗", compact.text(R.id.widget_finance_mask))
        // Called for its effect: the widget is then redrawn revealed. The amount is income minus
        // expense, 1200.5 − 200 = 1,000.50, and expense is read even though it is a string.
        compact.link(R.id.widget_root)
        val revealed = drawn(71)
        assertTrue(revealed.shown(R.id.widget_finance_revealed))
        assertEquals("¥ 1,000.50", revealed.text(R.id.widget_finance_amount))
        assertEquals("cattery://app/finance", revealed.link(R.id.widget_root))
    }

    @Test
    fun shopOrdersShowCountsRecentOrdersAndLoginCard() {
        // todayAmount is a formatted string and canSeeMoney is false, so the revenue slot shows
        // its no-access view. The recent order, two hours old, renders as "2 hours ago".
        seed("widget_shop_orders" to """{"shopOn":true,"toShip":3,"todayAmount":"1,234.50","todayCount":5,"canSeeMoney":false,"syncedAt":$now}""",
            "widget_shop_orders_recent" to """{"recent":[{"id":77,"title":"Cat tree ×1","at":${now - 2 * 3_600_000}}]}""")
        val compact = place(ShopOrdersWidgetProvider::class.java, 81, 300, 120)
        // widget_todays_income_value holds the order count, 5, not the amount.
        assertEquals("5", compact.text(R.id.widget_todays_income_value))
        assertEquals("Cat tree ×1", compact.text(R.id.widget_shop_orders_row_1_title))
        assertEquals("2 hours ago", compact.text(R.id.widget_shop_orders_row_1_time))
        assertTrue(compact.shown(R.id.widget_shop_orders_revenue_no_access))
        assertEquals("cattery://app/orders?orderId=77", compact.link(R.id.widget_shop_orders_row_1))
        // With the orders data emptied, the small layout falls back to the status card.
        seed("widget_shop_orders" to "")
        val full = place(ShopOrdersWidgetProvider::class.java, 82, 120, 120)
        assertTrue(full.shown(R.id.widget_status_card))
    }

    @Test
    fun resizeRedrawsAtTheNewSize() {
        // Starts small. The new options give a min width of 300 and a max height of 120, and the
        // redraw must be the medium layout, found by its header title.
        place(TodoWidgetProvider::class.java, 91, 120, 120)
        manager.updateAppWidgetOptions(91, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120)
        })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setComponent(ComponentName(app, TodoWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 91)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(91)))
        assertNotNullView(drawn(91).findViewById(R.id.todo_med_header_title))
    }

    /**
     * Passes only when the view exists.
     */
    private fun assertNotNullView(v: android.view.View?) = assertTrue(v != null)

    @Test
    fun deletingDropsConfigAndLastRemovalCancelsWork() {
        TestWork.resetSingletons()
        val work = TestWork.init(app)
        seed("cfg_todo_95" to "urgent", "auth_token" to "t")
        // Scheduling enqueues the unique work cattery_widget_refresh.
        WidgetUpdater.scheduleRefresh(app)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("cattery_widget_refresh").get()[0].state)
        val provider = TodoWidgetProvider()
        // Removing widget 95 drops its cfg_todo_95 choice.
        provider.onDeleted(app, intArrayOf(95))
        assertNull(prefs.getString("cfg_todo_95", null))
        // Disabling the provider leaves both the refresh and the rollover unique work cancelled.
        provider.onDisabled(app)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("cattery_widget_refresh").get()[0].state)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("cattery_widget_rollover").get()[0].state)
    }
}
