/*
 * Runs as a WorkManager background job that refreshes the data behind the app's home-screen
 * widgets and then redraws them. Each run first deletes cached widget images older than 14 days.
 * If an auth token is stored, it then pulls to-do reminders, breeding plans, the latest feeding,
 * this month's finance totals, shop orders and daily cat photos from the admin API, stores compact
 * JSON state and warms the image cache. The refresh functions live in the companion object and
 * share only that stored state and the image cache. Widgets are redrawn after all of them, so they
 * read fresh state, and both exit paths schedule the next rollover refresh.
 */
package com.galmero.cattery.widgets

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.widget.ScheduleComparator
import app.widget.CatRef
import app.widget.DailyPhoto
import app.widget.FinanceSnapshot
import app.widget.ShopOrdersSyncer
import app.widget.TodoEvent
import app.widget.CountdownComparator
import app.widget.WidgetData
import app.widget.WidgetHelper
import app.widget.WidgetPrefs
import app.widget.WidgetRolloverScheduler
import app.widget.WidgetUpdater
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds no fields of its own: all work goes through the companion functions using the application
 * context.
 */
class WidgetRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Returns success on every path, even when a refresh throws, so WorkManager does not retry.
     * Continuity comes from the rollover schedule set at the end instead.
     */
    override fun doWork(): Result {
        val context = applicationContext
        try {
            // Drop cached widget images older than two weeks
            val cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14)
            val cacheDir = File(context.cacheDir, "widget_image_cache")
            cacheDir.mkdirs()
            // listFiles() returns null when the directory cannot be listed, and the safe call then
            // skips the purge. Age is judged by lastModified, so an image rewritten recently
            // survives even if it was first cached long ago.
            cacheDir.listFiles()?.forEach { file ->
                if (file.lastModified() < cutoffMs) {
                    file.delete()
                }
            }
        } catch (ignored: Throwable) {}
        try {
            // Without a token the network steps are skipped. Widgets are still redrawn from
            // whatever state was stored earlier, and the rollover is rescheduled before the early
            // return.
            if (WidgetPrefs.getAuthToken(context) == null) {
                WidgetUpdater.refreshAllWidgets(context)
                WidgetRolloverScheduler.scheduleRolloverRefresh(context)
                return Result.success()
            }
            // Each step runs in order inside one try, so an exception in an early step skips all
            // later steps and the final redraw for this run.
            refreshTodoEvents(context)
            refreshBreedingPlans(context)
            refreshLastFed(context)
            refreshFinance(context)
            // Shop orders are synced only when such a widget exists, which avoids a network call
            // nobody would see.
            if (ShopOrdersSyncer.hasShopOrdersWidget(context)) ShopOrdersSyncer.syncShopOrders(
                context,
                true
            )
            refreshDailyCat(context)
            preloadWeightCatImages(context)
            WidgetUpdater.refreshAllWidgets(context)
        } catch (t: Throwable) {
            Log.w("CatteryWidget", "后台刷新异常: ${t.message}")
        }
        WidgetRolloverScheduler.scheduleRolloverRefresh(context)
        return Result.success()
    }

    /**
     * These functions take only a Context and keep no instance state, so code outside the worker
     * can call them directly.
     */
    companion object {
        fun refreshTodoEvents(context: Context) {
            // Asks for up to 10 reminders with status 0. If the fetch or the list is missing, the
            // function returns early and the previously stored widget_todo_events value is left
            // untouched.
            val json = WidgetData.fetchApiJson(context, "/api/admin/common/event/reminds?event_status=0&page_size=10&page_num=0") ?: return
            val list = json.optJSONArray("list") ?: return
            val now = System.currentTimeMillis()
            val items = WidgetData.toJsonObjects(list).mapNotNull { obj ->
                val id = WidgetData.optInteger(obj, "id")
                val status = obj.optInt("event_status", -1)
                // Entries are dropped if the server returns a status other than 0 or an entry
                // without an id.
                if (status != 0 || id == null) return@mapNotNull null

                // Values beyond the millisecond range are scaled down by 1000
                val rawMs = WidgetData.optLongValue(obj, "event_time")
                // For example, 1,700,000,000,000,000 exceeds the threshold and becomes
                // 1,700,000,000,000, while 1,700,000,000,000 is kept as is.
                val tsMs = rawMs?.let { v -> if (v > 9_999_999_999_999L) v / 1000L else v }

                // An event with no usable timestamp gets daysUntil 0, so it is never marked
                // overdue.
                val daysUntil = tsMs?.let { ts -> WidgetData.daysBetween(now, ts) } ?: 0
                val isOverdue = daysUntil < 0

                val timeStr = WidgetData.optNonEmptyString(obj, "event_time_str")
                var eventDateStr: String? = null
                // A server string containing a space is split, with the first part stored as the
                // date and the second as the time. A string with no space becomes the time whole,
                // and eventDateStr stays null. Only when the string is absent are both formatted
                // from the timestamp in the device time zone; with neither present the time is
                // empty.
                val timeText = timeStr?.let { ts ->
                    val parts = ts.split(" ")
                    if (parts.size >= 2) {
                        eventDateStr = parts[0]
                        parts[1]
                    } else {
                        ts
                    }
                } ?: tsMs?.let { ts ->
                    val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(ts))
                    eventDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))
                    time
                } ?: ""

                // Cats without a name are skipped, so the first remaining cat supplies catName and
                // catThumb below.
                val cats = WidgetData.toJsonObjects(obj.optJSONArray("cats")).mapNotNull { co ->
                    val name = WidgetData.optNonEmptyString(co, "name") ?: return@mapNotNull null
                    CatRef(name = name, thumb = WidgetData.optNonEmptyString(co, "thumb"))
                }

                val title = WidgetData.optNonEmptyString(obj, "name") ?: ""
                val iconField = WidgetData.optNonEmptyString(obj, "icon")
                // The branches are tried top to bottom and the first match wins. An icon
                // containing both "vaccine" and "weight" is therefore typed "vaccine". Matching is
                // case-sensitive, and an absent icon falls to "custom".
                val type = when {
                    iconField == null -> "custom"
                    iconField.contains("vaccine") -> "vaccine"
                    iconField.contains("deworming") || iconField.contains("quchong") -> "deworming"
                    iconField.contains("breeding") || iconField.contains("fanzhi") -> "breeding_plan"
                    iconField.contains("production") || iconField.contains("shengchan") -> "production_due"
                    iconField.contains("weight") || iconField.contains("tizhong") -> "weight_record"
                    iconField.contains("bathing") || iconField.contains("xizao") -> "bathing"
                    iconField.contains("health") || iconField.contains("jiankang") -> "health_check"
                    iconField.contains("birthday") || iconField.contains("shengri") -> "birthday"
                    else -> "custom"
                }

                TodoEvent(
                    id = id.toString(),
                    title = title,
                    eventType = type,
                    eventTimestampMs = tsMs,
                    eventDateStr = eventDateStr,
                    time = timeText,
                    daysUntil = daysUntil,
                    isOverdue = isOverdue,
                    catName = cats.firstOrNull()?.name ?: "",
                    catThumb = cats.firstOrNull()?.thumb,
                    cats = cats,
                    note = WidgetData.optNonEmptyString(obj, "desc")
                )
            }.sortedWith(TodoEvent.ORDER).take(8)

            val itemsJson = JSONArray()
            items.forEach { ev ->
                itemsJson.put(JSONObject().apply {
                    put("id", ev.id)
                    put("title", ev.title)
                    put("eventType", ev.eventType)
                    ev.eventTimestampMs?.let { put("eventTimestamp", it) }
                    ev.eventDateStr?.let { put("eventDateStr", it) }
                    put("time", ev.time)
                    put("daysUntil", ev.daysUntil)
                    put("isOverdue", ev.isOverdue)
                    put("catName", ev.catName)
                    ev.catThumb?.let { put("catThumb", it) }
                    ev.note?.let { put("note", it) }

                    val catsJson = JSONArray()
                    ev.cats.forEach { cat ->
                        catsJson.put(JSONObject().apply {
                            put("name", cat.name)
                            cat.thumb?.let { put("thumb", it) }
                        })
                    }
                    put("cats", catsJson)
                })
            }
            val state = JSONObject().apply {
                // count is the number of kept items, not the number the server returned.
                put("count", items.size)
                put("items", itemsJson)
                put("syncedAt", System.currentTimeMillis())
            }
            // apply() writes asynchronously, so the redraw later in the same run reads from the
            // in-memory preferences.
            context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE).edit()
                .putString("widget_todo_events", state.toString())
                .apply()

            val first = items.firstOrNull()
            // Only the lead event's cat image is preloaded.
            val imgUrl = first?.cats?.firstOrNull()?.thumb ?: first?.catThumb
            if (imgUrl != null) {
                WidgetHelper.loadImage(context, 4, imgUrl)
            }
        }

        fun refreshBreedingPlans(context: Context) {
            val json = WidgetData.fetchApiJson(context, "/api/admin/cat/bepro/planes") ?: return
            val list = json.optJSONArray("list") ?: return
            // The plan list is stored raw, exactly as received, and parsing happens only for
            // choosing which images to preload.
            val state = JSONObject().apply {
                put("plans", list)
                put("count", list.length())
            }
            WidgetData.saveJsonState(context, "widget_breeding_plans", state.toString())

            val plans = WidgetData.parseBreedingPlans(list)
            // Takes the first two plans by CountdownComparator(0) and preloads their mother
            // images.
            val urgentPlans = plans.sortedWith(CountdownComparator(0)).take(2)
            for (plan in urgentPlans) {
                WidgetHelper.loadImage(context, 4, plan.motherThumb)
            }
        }

        fun refreshDailyCat(context: Context) {
            val now = System.currentTimeMillis()

            val cached = WidgetData.loadDailyCatPhotos(context)

            val fetched: List<DailyPhoto> = run {
                val state = WidgetData.readJsonState(context, "widget_daily_cat")
                val syncedAt = state?.let { WidgetData.optLongValue(it, "syncedAt") } ?: 0L
                // Fresh cached photos, synced within the last 24 hours, make fetched empty without
                // a network call. A failed fetch also yields empty, and both cases fall back to
                // the cache at the photos line below.
                val cacheValid = cached.isNotEmpty() && syncedAt > 0 && now - syncedAt <= TimeUnit.HOURS.toMillis(24)
                if (cacheValid) return@run emptyList()

                val json = WidgetData.fetchApiJson(context, "/api/admin/cat/record/v2?page_num=1&page_size=30") ?: return@run emptyList()
                val list = json.optJSONArray("list") ?: return@run emptyList()

                buildList {
                    WidgetData.toJsonObjects(list).forEach { obj ->
                        val rawDate = when (val eventDate = obj.opt("event_date")) {
                            is Number -> eventDate.toDouble()
                            is String -> eventDate.toDoubleOrNull()
                            else -> null
                        }
                        // Values given in seconds are converted to milliseconds
                        val tsMs = rawDate
                            ?.takeIf { !(it <= 0.0) }
                            ?.let { if (it < 1E11) it * 1000 else it }
                            ?.toLong()
                            ?: return@forEach
                        // The id is accepted as either a string or a number, and records with no
                        // id are skipped.
                        val recordId = WidgetData.optNonEmptyString(obj, "id") ?: WidgetData.optLongValue(obj, "id")?.toString()
                        if (recordId.isNullOrEmpty()) return@forEach

                        val cat = obj.optJSONObject("cat")
                        val catName = WidgetData.firstNonBlank(
                            cat?.let { WidgetData.optNonEmptyString(it, "name") },
                            WidgetData.optNonEmptyString(obj, "petName"),
                            WidgetData.optNonEmptyString(obj, "pet_name")
                        ) ?: ""
                        val catThumb = WidgetData.firstNonBlank(
                            cat?.let { WidgetData.optNonEmptyString(it, "user_thumb") },
                            cat?.let { WidgetData.optNonEmptyString(it, "thumb") },
                            WidgetData.optNonEmptyString(obj, "pet_avatar")
                        )
                        val typeText = WidgetData.firstNonBlank(
                            WidgetData.optNonEmptyString(obj, "event_name"),
                            WidgetData.optNonEmptyString(obj, "name")
                        )
                        val remark = WidgetData.firstNonBlank(
                            WidgetData.optNonEmptyString(obj, "event_desc"),
                            WidgetData.optNonEmptyString(obj, "desc")
                        )

                        val photosAny = obj.opt("photos")
                        // photos may be a real JSON array or a JSON array encoded as a string. A
                        // string that does not parse yields no photos instead of failing the whole
                        // batch.
                        val photosJson: List<JSONObject> = when (photosAny) {
                            is JSONArray -> WidgetData.toJsonObjects(photosAny)
                            is String -> photosAny.takeIf { it.isNotBlank() }?.let {
                                runCatching { WidgetData.toJsonObjects(JSONArray(it)) }.getOrNull()
                            } ?: emptyList()
                            else -> emptyList()
                        }
                        // Every photo becomes its own DailyPhoto, so one record with three photos
                        // adds three entries sharing one recordId.
                        photosJson.forEach { pj ->
                            val url = WidgetData.firstNonBlank(
                                WidgetData.optNonEmptyString(pj, "file_url"),
                                WidgetData.optNonEmptyString(pj, "url")
                            ) ?: return@forEach
                            // SVG URLs are skipped whatever their letter case, because the URL is
                            // lowercased first.
                            if (url.lowercase(Locale.US).endsWith(".svg")) return@forEach
                            add(DailyPhoto(recordId, url, catName, catThumb, tsMs, typeText, remark))
                        }
                    }
                }
            }

            // State is written only when new photos arrived. After a failed fetch, the old
            // syncedAt therefore stays, and the next run tries the network again.
            if (fetched.isNotEmpty()) {
                val arr = JSONArray()
                fetched.forEach { p ->
                    arr.put(JSONObject().apply {
                        put("recordId", p.recordId)
                        put("url", p.url)
                        put("catName", p.catName)
                        p.catThumb?.let { put("catThumb", it) }
                        put("dateMs", p.dateMs)
                        p.typeText?.let { put("typeText", it) }
                        p.remark?.let { put("remark", it) }
                    })
                }
                val payload = JSONObject().apply {
                    put("photos", arr)
                    put("syncedAt", now)
                }
                context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE).edit()
                    .putString("widget_daily_cat", payload.toString())
                    .apply()
            }

            val photos = if (fetched.isNotEmpty()) fetched else cached
            if (photos.isEmpty()) return

            // Preloads the photo picked for now and for the same time tomorrow, so the image is
            // cached ahead of the daily rollover. distinct removes a repeat when both days pick
            // the same URL.
            val candidates = listOf(
                WidgetData.pickDailyPhoto(photos, now)?.first?.url,
                WidgetData.pickDailyPhoto(photos, now + TimeUnit.DAYS.toMillis(1))?.first?.url
            ).distinct().filterNotNull()

            candidates.forEach { url ->
                WidgetHelper.loadCachedImage(context, url, maxSizePx = 800, critical = true)
            }
        }

        fun refreshLastFed(context: Context) {
            val now = System.currentTimeMillis()
            val cats = WidgetData.loadFeedingCats(context)
            // Picks the cat with the smallest time until its next feeding. With no stored cats,
            // nothing happens.
            val urgent = cats.minByOrNull { it.getMsUntilNext(now) }
            if (urgent != null) {
                WidgetHelper.loadImage(context, 4, urgent.thumb)
                val json = WidgetData.fetchApiJson(
                    context,
                    "/api/admin/cat/feedings?cat_id=${urgent.catId}&page_size=1&page_num=0"
                )
                val fedAt = json
                    ?.let { WidgetData.toJsonObjects(it.optJSONArray("list")) }
                    ?.firstOrNull()
                    ?.let { WidgetData.optLongValue(it, "fed_at") }
                    ?.let { ms -> if (ms > 9_999_999_999_999L) ms / 1000L else ms }
                    ?.takeIf { it > 0 }

                // A server feeding is recorded only if newer than the local one, with a missing
                // local time treated as 0. A newer local entry is therefore never overwritten by
                // an older server value.
                if (fedAt != null && fedAt > (urgent.fedAtMs ?: 0L)) {
                    WidgetData.recordFeeding(context, urgent.catId, fedAt)
                }
            }
        }

        fun refreshFinance(context: Context) {
            val now = System.currentTimeMillis()
            val cal = Calendar.getInstance()
            // nowCal is today's local midnight. Setting day 1 gives the start of the month, adding
            // one month gives the next month's start, and subtracting 1000 ms ends the range one
            // second earlier. In a 30-day month, the range runs from day 1 at 00:00:00.000 to day
            // 30 at 23:59:59.000.
            val nowCal = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            cal.timeInMillis = nowCal.timeInMillis
            cal.set(Calendar.DAY_OF_MONTH, 1)
            val startOfMonth = cal.timeInMillis
            cal.add(Calendar.MONTH, 1)
            val endOfMonth = cal.timeInMillis - 1000L

            val json = WidgetData.fetchApiJson(context, "/api/admin/accounting/statistics?start_date=$startOfMonth&end_date=$endOfMonth&group_by=category")
            val stats = json?.let { raw ->
                val data = raw.optJSONObject("data") ?: raw
                val inc = WidgetData.optDoubleValue(data, "total_income")
                val exp = WidgetData.optDoubleValue(data, "total_expense")
                val net = WidgetData.optDoubleValue(data, "net_income")
                // A snapshot is made if at least one total is present. Otherwise the function
                // returns and the previously stored widget_finance stays.
                if (inc != null || exp != null || net != null) FinanceSnapshot(inc, exp, net, System.currentTimeMillis()) else null
            } ?: return

            val statsJson = JSONObject().apply {
                // Missing totals are left out of the stored JSON instead of being written as zero.
                stats.income?.let { put("income", it) }
                stats.expense?.let { put("expense", it) }
                stats.net?.let { put("net", it) }
                put("syncedAt", stats.syncedAtMs ?: System.currentTimeMillis())
            }
            context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE).edit()
                .putString("widget_finance", statsJson.toString())
                .apply()
        }

        /**
         * Works only from locally stored weight records and makes no network request.
         */
        fun preloadWeightCatImages(context: Context) {
            val now = System.currentTimeMillis()
            val records = WidgetData.loadWeightGuard(context)
            if (records.isNotEmpty()) {
                // Only images are preloaded here, for the first three cats in the weight widget's
                // order at now. No state is written.
                records.sortedWith(ScheduleComparator(now, 1)).take(3).forEach { cat ->
                    WidgetHelper.loadImage(context, 4, cat.thumb)
                }
            }
        }
    }
}
