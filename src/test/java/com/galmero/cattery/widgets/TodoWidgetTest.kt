package com.galmero.cattery.widgets

import com.galmero.cattery.R
import com.galmero.cattery.WidgetTesting.link
import com.galmero.cattery.WidgetTesting.place
import com.galmero.cattery.WidgetTesting.seed
import com.galmero.cattery.WidgetTesting.shown
import com.galmero.cattery.WidgetTesting.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoWidgetTest {
    private val day = 86_400_000L
    /**
     * Builds one event JSON object; inDays shifts the timestamp by whole days from now, and a
     * negative value puts it in the past.
     */
    private fun event(id: String, title: String, inDays: Long) =
        """{"id":"$id","title":"$title","eventType":"vaccine","eventTimestamp":${System.currentTimeMillis() + inDays * day},"cats":[{"name":"Mimi"}]}"""

    private fun seedEvents() = seed("widget_todo_events" to
        """{"items":[${event("1", "Vaccine", 2)},${event("2", "Bath", -3)}]}""")

    @Test
    fun drawsEachSizeWithItsLinks() {
        seedEvents()
        val large = place(TodoWidgetProvider::class.java, 1, 300, 300)
        // Bath is three days overdue and Vaccine is due in two, so Bath comes first: overdue items
        // lead the list, and the first row's link carries Bath's id 2.
        assertEquals("Bath", large.text(R.id.todo_event1_title))
        assertEquals("Vaccine", large.text(R.id.todo_event2_title))
        assertEquals("cattery://app/todo?eventId=2", large.link(R.id.todo_event1_row))
        val medium = place(TodoWidgetProvider::class.java, 2, 300, 120)
        assertEquals("Bath · Mimi", medium.text(R.id.todo_med_title1))
        assertEquals("cattery://app/todo?filter=overdue", medium.link(R.id.todo_overdue_badge))
        val small = place(TodoWidgetProvider::class.java, 3, 120, 120)
        assertEquals("Bath", small.text(R.id.todo_small_title))
        // The small size shows how many days the top item is overdue, here 3.
        assertEquals("3", small.text(R.id.todo_small_days_number))
        assertEquals("cattery://app/todo", small.link(R.id.widget_root))
    }

    @Test
    fun emptyStateOpensNewRecord() {
        // With nothing seeded, the small layout shows its empty text in place of the top item, and
        // its root link goes to creating a record.
        val small = place(TodoWidgetProvider::class.java, 4, 120, 120)
        assert(small.shown(R.id.todo_empty_text))
        assertFalse(small.shown(R.id.todo_small_top))
        assertEquals("cattery://app/record/new", small.link(R.id.widget_root))
    }

    @Test
    fun urgentConfigKeepsDueAndOverdueOnly() {
        seedEvents()
        // The urgent setting for widget 5 drops Vaccine, which is still two days away, so only
        // Bath's row is left and row 2 is hidden.
        seed("cfg_todo_5" to "urgent")
        val medium = place(TodoWidgetProvider::class.java, 5, 300, 120)
        assertEquals("Bath · Mimi", medium.text(R.id.todo_med_title1))
        assertFalse(medium.shown(R.id.todo_med_row2))
    }
}
