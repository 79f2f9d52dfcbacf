/*
 * Reads and writes the JSON snapshots that the home-screen widgets keep in one private
 * SharedPreferences file, and turns them into widget model types. It also holds the formatting,
 * color, time and parsing helpers those widgets share. Each loader goes through readJsonState,
 * which yields null for a missing, blank or unparseable key, then maps fields with the lenient
 * opt* readers, so a field of the wrong type becomes null or a default rather than an exception.
 * recordFeeding, saveLaborState and clearLaborState rewrite a whole key via saveJsonState.
 * fetchApiJson is a separate blocking GET that needs a stored token and base URL.
 */
package app.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.annotation.ColorRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galmero.cattery.R
import com.galmero.cattery.widgets.LaborActionReceiver
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** 多个 Provider 共用的工具集（偏好读写、日期格式化、资源映射等） */
object WidgetData {

    // ==================== 存储 ====================

    fun getPrefs(context: Context): SharedPreferences =
        context.applicationContext
            .getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)

    /**
     * With no stored overview every field is null, so widgets can show placeholders instead of
     * zeros. syncedAt is kept as stored, without the unit scaling used by other loaders.
     */
    fun loadOverview(context: Context): OverviewSnapshot {
        val o = readJsonState(context, "widget_overview") ?: return OverviewSnapshot(null, null, null, null, null, null)
        return OverviewSnapshot(
            forSale       = optInteger(o, "forSale"),
            minors        = optInteger(o, "minors"),
            breeding      = optInteger(o, "breeding"),
            parents       = optInteger(o, "parents"),
            overdueTodos  = optInteger(o, "overdueTodos"),
            syncedAtMs    = optLongValue(o, "syncedAt")
        )
    }

    /**
     * Filtering and countdown math live in parseBreedingPlans. A missing key or a missing plans
     * array yields an empty list.
     */
    fun loadBreedingPlans(context: Context): List<BreedingPlan> {
        val o = readJsonState(context, "widget_breeding_plans") ?: return emptyList()
        return parseBreedingPlans(o.optJSONArray("plans"))
    }

    /**
     * Items that are not objects or lack an id are dropped; the rest keep their order.
     */
    fun loadTodoEvents(context: Context): List<TodoEvent> {
        val o = readJsonState(context, "widget_todo_events") ?: return emptyList()
        val arr = o.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val item = arr.optJSONObject(i) ?: return@mapNotNull null
            // eventType falls back to custom, which eventTypeIconRes maps to the default icon.
            // eventTimestamp values above 13 digits are divided by 1000, so 1_700_000_000_000_000
            // becomes 1_700_000_000_000, while second-based values are left unscaled. Linked cats
            // without a name are dropped.
            TodoEvent(
                id             = optNonEmptyString(item, "id") ?: return@mapNotNull null,
                title          = optNonEmptyString(item, "title").orEmpty(),
                eventType      = optNonEmptyString(item, "eventType").orEmpty().ifEmpty { "custom" },
                eventTimestampMs = optLongValue(item, "eventTimestamp")?.let { ms -> if (ms > 9_999_999_999_999L) ms / 1000 else ms },
                eventDateStr   = optNonEmptyString(item, "eventDateStr"),
                time           = optNonEmptyString(item, "time").orEmpty(),
                daysUntil      = item.optInt("daysUntil", 0),
                isOverdue      = item.optBoolean("isOverdue", false),
                catName        = optNonEmptyString(item, "catName").orEmpty(),
                catThumb       = optNonEmptyString(item, "catThumb"),
                cats           = toJsonObjects(item.optJSONArray("cats")).mapNotNull { c ->
                    CatRef(
                        name  = optNonEmptyString(c, "name") ?: return@mapNotNull null,
                        thumb = optNonEmptyString(c, "thumb")
                    )
                },
                note           = optNonEmptyString(item, "note")
            )
        }
    }

    /**
     * A missing amount stays null rather than 0, so an absent figure can be told apart from a zero
     * total.
     */
    fun loadFinanceSummary(context: Context): FinanceSnapshot {
        val o = readJsonState(context, "widget_finance") ?: return FinanceSnapshot(null, null, null, null)
        return FinanceSnapshot(
            income   = optDoubleValue(o, "income"),
            expense  = optDoubleValue(o, "expense"),
            net      = optDoubleValue(o, "net"),
            syncedAtMs = optLongValue(o, "syncedAt")
        )
    }

    fun loadShopOrders(context: Context): ShopOrdersSnapshot {
        // When nothing is stored, the caller gets a default ShopOrdersSnapshot rather than null.
        val o = readJsonState(context, "widget_shop_orders") ?: return ShopOrdersSnapshot()
        // syncedAt gets the same scaling from 13+ digits down to milliseconds. Zero or negative
        // results become null, which formatSyncedAgo also treats as unknown.
        val syncedRaw = optLongValue(o, "syncedAt")
        val syncedMs = syncedRaw?.let { if (it > 9_999_999_999_999L) it / 1000 else it }
            ?.takeIf { it > 0 }
        // shopOn and canSeeMoney accept booleans, numbers, or 1/0/true/false strings. todayAmount
        // is kept as BigDecimal so money text keeps its exact digits.
        return ShopOrdersSnapshot(
            shopOn       = optFlexibleBoolean(o, "shopOn"),
            toShip       = optInteger(o, "toShip"),
            todayAmount  = optBigDecimal(o, "todayAmount"),
            todayCount   = optInteger(o, "todayCount"),
            canSeeMoney  = optFlexibleBoolean(o, "canSeeMoney"),
            syncedAtMs   = syncedMs
        )
    }

    /**
     * Each photo needs a url and a positive dateMs or it is skipped. recordId may arrive as a
     * string or a number and becomes an empty string when absent.
     */
    fun loadDailyCatPhotos(context: Context): List<DailyPhoto> {
        val o = readJsonState(context, "widget_daily_cat") ?: return emptyList()
        return toJsonObjects(o.optJSONArray("photos")).mapNotNull { p ->
            DailyPhoto(
                recordId = optNonEmptyString(p, "recordId") ?: optLongValue(p, "recordId")?.toString().orEmpty(),
                url      = optNonEmptyString(p, "url") ?: return@mapNotNull null,
                catName  = optNonEmptyString(p, "catName").orEmpty(),
                catThumb = optNonEmptyString(p, "catThumb"),
                dateMs   = optLongValue(p, "dateMs")?.let { if (it > 9_999_999_999_999L) it / 1000 else it }
                    ?.takeIf { it > 0 } ?: return@mapNotNull null,
                typeText = optNonEmptyString(p, "typeText"),
                remark   = optNonEmptyString(p, "remark")
            )
        }
    }

    /**
     * 挑选今日展示的照片：优先选往年同月同日的照片，否则从全部照片中选；
     * 按当天日期取下标，同一天结果固定。第二个值表示是否命中往年今日。
     */
    fun pickDailyPhoto(photos: List<DailyPhoto>, nowMs: Long): Pair<DailyPhoto, Boolean>? {
        // With no photos there is nothing to pick, so the caller gets null.
        if (photos.isEmpty()) return null
        val cal = Calendar.getInstance()
        cal.timeInMillis = nowMs
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val year = cal.get(Calendar.YEAR)
        // Matches month and day in the device time zone but excludes the current year, so a photo
        // taken earlier this year on the same date never counts as on this day.
        val onThisDay = photos.filter { p ->
            val pc = Calendar.getInstance()
            pc.timeInMillis = p.dateMs
            pc.get(Calendar.MONTH) == month && pc.get(Calendar.DAY_OF_MONTH) == day && pc.get(Calendar.YEAR) != year
        }
        // Falling back to every photo means the Boolean in the result is the only way to tell the
        // two cases apart.
        val pool = if (onThisDay.isNotEmpty()) onThisDay else photos
        val seedCal = Calendar.getInstance()
        seedCal.timeInMillis = nowMs
        // The seed is year*10000 + month*100 + day, so it stays fixed for a whole day and, within
        // a month, grows by one each day. With a pool of 5 the chosen index therefore steps
        // forward by one (mod 5) on consecutive days. Adding or removing photos changes the pool
        // size and can change the pick.
        val seed = seedCal.get(Calendar.YEAR) * 10000 + (seedCal.get(Calendar.MONTH) + 1) * 100 +
            seedCal.get(Calendar.DAY_OF_MONTH)
        return pool[abs(seed) % pool.size] to onThisDay.isNotEmpty()
    }

    fun loadLaborState(context: Context): LaborState {
        // Without stored state the widget sees an inactive session with empty ids and zero times,
        // never null.
        val o = readJsonState(context, "widget_labor_state") ?: return LaborState(
            planId = "", laborStartMs = 0L, lastBornMs = 0L, active = false,
            motherName = "", endedAtMs = 0L, kittenCount = 0
        )
        // Each field falls back on its own, so a partly written object still loads.
        return LaborState(
            laborStartMs = optLongValue(o, "laborStartMs") ?: 0L,
            lastBornMs   = optLongValue(o, "lastBornMs") ?: 0L,
            active       = o.optBoolean("active", false),
            planId       = optNonEmptyString(o, "planId").orEmpty(),
            motherName   = optNonEmptyString(o, "motherName").orEmpty(),
            endedAtMs    = optLongValue(o, "endedAtMs") ?: 0L,
            kittenCount  = o.optInt("kittenCount", 0)
        )
    }

    /**
     * Entries whose catId is missing in both string and numeric form are skipped.
     */
    fun loadFeedingCats(context: Context): List<FeedingCat> {
        val o = readJsonState(context, "widget_feeding") ?: return emptyList()
        return toJsonObjects(o.optJSONArray("cats")).mapNotNull { c ->
            val catId = optNonEmptyString(c, "catId") ?: optLongValue(c, "catId")?.toString()
            if (catId.isNullOrEmpty()) return@mapNotNull null
            // intervalMinutes defaults to 180 and defaultAmountMl to 0.0 when absent; the other
            // optional numbers stay null.
            FeedingCat(
                catId              = catId,
                planId             = optNonEmptyString(c, "planId"),
                name               = optNonEmptyString(c, "name").orEmpty(),
                thumb              = optNonEmptyString(c, "thumb"),
                birthdayMs         = optLongValue(c, "birthdayMs"),
                dayAgeDays         = c.optInt("dayAgeDays", 0),
                lastWeightG        = optDoubleValue(c, "lastWeightG"),
                fedAtMs            = optLongValue(c, "fedAtMs"),
                intervalMinutes    = optInteger(c, "intervalMinutes") ?: 180,
                nightQuiet         = c.optBoolean("nightQuiet", false),
                todayCount         = c.optInt("todayCount", 0),
                todayTarget        = c.optInt("todayTarget", 0),
                countDayMs         = optLongValue(c, "countDayMs"),
                defaultAmountMl    = optDoubleValue(c, "defaultAmountMl") ?: 0.0
            )
        }
    }

    /** 记录一次喂奶：同一天内累加今日次数，跨天则从 1 重新计数 */
    fun recordFeeding(context: Context, catId: String, fedAtMs: Long) {
        // Only existing feeding state is updated. With no stored object or cats array the call
        // does nothing and nothing is written.
        val o = readJsonState(context, "widget_feeding") ?: return
        val arr = o.optJSONArray("cats") ?: return
        // The count day is the local midnight of the feeding time, so feedings at 00:10 and 23:50
        // of one day share a bucket.
        val dayStart = startOfDayMs(fedAtMs)
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // optNonEmptyString also turns an integer catId into text, so numeric ids match their
            // string form. Every matching entry is updated, not just the first.
            if (optNonEmptyString(c, "catId") != catId) continue
            val countDay = optLongValue(c, "countDayMs") ?: 0L
            val todayCount = c.optInt("todayCount", 0)
            // If countDayMs equals today's midnight and todayCount is 3, the result is 4. A
            // countDayMs from an earlier day, or none at all, restarts the count at 1.
            val next = if (countDay == dayStart) todayCount + 1 else 1
            c.put("todayCount", next)
            c.put("countDayMs", dayStart)
            c.put("fedAtMs", fedAtMs)
        }
        // The array was edited in place. Writing the whole object back replaces the key through
        // saveJsonState.
        o.put("cats", arr)
        saveJsonState(context, "widget_feeding", o.toString())
    }

    /** 体重守护数据：按 catId 去重，series7 只保留 > 0 的值 */
    fun loadWeightGuard(context: Context): List<WeightCat> {
        // syncedAt is read once and copied onto every cat.
        val o = readJsonState(context, "widget_weight_guard") ?: return emptyList()
        val syncedMs = optLongValue(o, "syncedAt")
        val out = mutableListOf<WeightCat>()
        val seen = HashSet<String>()
        // Litter-level planId and litterName act as fallbacks for cats that lack their own.
        for (litter in toJsonObjects(o.optJSONArray("litters"))) {
            val planId = optNonEmptyString(litter, "planId") ?: optLongValue(litter, "planId")?.toString()
            val litterNameFallback = optNonEmptyString(litter, "litterName")
            for (c in toJsonObjects(litter.optJSONArray("cats"))) {
                val catId = optNonEmptyString(c, "catId") ?: optLongValue(c, "catId")?.toString()
                if (catId.isNullOrEmpty()) continue
                // HashSet.add returns false for a repeat, so a cat listed in two litters keeps
                // only its first entry.
                if (!seen.add(catId)) continue

                var alert: WeightAlert? = null
                val alertObj = c.optJSONObject("alert")
                // An alert without a non-empty level is ignored, leaving the cat with no alert,
                // which formatWeightAlert shows as healthy.
                if (alertObj != null) {
                    val level = optNonEmptyString(alertObj, "level")
                    if (!level.isNullOrEmpty()) {
                        alert = WeightAlert(
                            level     = level,
                            dropGrams = optDoubleValue(alertObj, "dropGrams"),
                            days      = optInteger(alertObj, "days")
                        )
                    }
                }

                val series = mutableListOf<Double>()
                val seriesArr = c.optJSONArray("series7")
                if (seriesArr != null) {
                    // Non-numeric entries are skipped and zero or negative weights are dropped, so
                    // [0, 120.5, "x", 130] becomes [120.5, 130]. The series can therefore be
                    // shorter than seven.
                    for (i in 0 until seriesArr.length()) {
                        val v = seriesArr.opt(i)
                        val d = when (v) {
                            is Number -> v.toDouble()
                            else -> continue
                        }
                        if (d > 0) series.add(d)
                    }
                }

                out.add(
                    WeightCat(
                        catId            = catId,
                        name             = optNonEmptyString(c, "name").orEmpty(),
                        thumb            = optNonEmptyString(c, "thumb"),
                        planId           = optNonEmptyString(c, "planId") ?: planId,
                        litterName       = optNonEmptyString(c, "litterName") ?: litterNameFallback,
                        latestWeightG    = optDoubleValue(c, "latestWeightG"),
                        weighedTodayRaw  = c.optBoolean("weighedToday", false),
                        latestWeighedAtMs = optLongValue(c, "latestWeighedAtMs")?.let {
                            // Values above 13 digits are treated as microseconds and divided by
                            // 1000.
                            if (it > 9_999_999_999_999L) it / 1000 else it
                        },
                        series           = series,
                        alert            = alert,
                        syncedAtMs       = syncedMs
                    )
                )
            }
        }
        return out
    }

    fun readJsonState(context: Context, key: String): JSONObject? {
        return try {
            // A missing or blank value returns null before parsing. Catching Throwable makes
            // malformed JSON look the same as no data to every loader.
            val s = getPrefs(context).getString(key, null)?.takeIf { it.isNotBlank() } ?: return null
            JSONObject(s)
        } catch (e: Throwable) {
            Log.w("CatteryWidget", "解析失败 key=$key: ${e.message}")
            null
        }
    }

    /**
     * Writes all seven fields, replacing whatever was stored under the key.
     */
    fun saveLaborState(context: Context, state: LaborState) {
        val o = JSONObject().apply {
            put("active", state.active)
            put("planId", state.planId)
            put("motherName", state.motherName)
            put("laborStartMs", state.laborStartMs)
            put("kittenCount", state.kittenCount)
            put("lastBornMs", state.lastBornMs)
            put("endedAtMs", state.endedAtMs)
        }
        saveJsonState(context, "widget_labor_state", o.toString())
    }

    fun saveJsonState(context: Context, key: String, json: String) {
        // apply() commits to disk in the background and returns at once. The in-memory preferences
        // already hold the new value, so a read right after sees it.
        getPrefs(context).edit().putString(key, json).apply()
    }

    fun clearLaborState(context: Context): LaborState {
        // Reads the current state first so the session's other fields survive the reset.
        val state = loadLaborState(context)
        val now = System.currentTimeMillis()
        // An existing endedAtMs is kept, so clearing twice does not move the end time; only a zero
        // end time is stamped with now.
        val next = state.copy(
            active = false,
            endedAtMs = if (state.endedAtMs == 0L) now else state.endedAtMs
        )
        saveLaborState(context, next)
        // The notification is cancelled after the state is saved. A failure here is only logged,
        // so the returned state is written either way.
        try {
            NotificationManagerCompat.from(context.applicationContext).cancel(LaborNotificationHelper.NOTIFICATION_ID)
        } catch (e: Throwable) {
            Log.w("CatteryWidget", "取消产房通知失败: ${e.message}")
        }
        return next
    }

    // ==================== API ====================

    /**
     * 以 GET 拉取 baseUrl + path 并返回 JSON。
     * 非 200 或请求失败返回 null。
     */
    fun fetchApiJson(context: Context, path: String): JSONObject? {
        // Both a token and a base URL must be stored, otherwise no request is made. The token is
        // sent as the whole Authorization header value.
        val token = WidgetPrefs.getAuthToken(context) ?: return null
        val base  = WidgetPrefs.getApiBaseUrl(context) ?: return null
        var conn: HttpURLConnection? = null
        return try {
            // Trimming trailing slashes means a base ending in '/' and a path starting with '/'
            // join with a single slash.
            val url = URL(base.trimEnd('/') + path)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", token)
                // Connect and read each allow 10 seconds, so one call can block for about 20
                // seconds. On the main thread Android throws for network I/O, which the catch
                // below turns into null.
                connectTimeout = 10_000
                readTimeout    = 10_000
            }
            conn = connection
            val code = connection.responseCode
            // Only exactly 200 is accepted. Other 2xx codes such as 204 are logged and give null,
            // just like errors.
            if (code == HttpURLConnection.HTTP_OK) {
                // The whole body is read into memory, and use closes the stream.
                val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // A body that is not a JSON object throws here, ends in the catch below and
                // returns null.
                val json = JSONObject(body)
                connection.disconnect()
                json
            } else {
                Log.w("CatteryWidget", "API $path → $code")
                connection.disconnect()
                null
            }
        } catch (e: Throwable) {
            // conn is set only after the connection object is built, so a failure in URL parsing
            // or openConnection leaves nothing to disconnect.
            try {
                Log.w("CatteryWidget", "请求异常 $path: ${e.message}")
            } finally {
                conn?.disconnect()
            }
            null
        }
    }

    // ==================== 配色 ====================

    /** 便捷访问一份主题色集合 */
    fun getPalette(context: Context): Palette = Palette(
        ContextCompat.getColor(context, R.color.widget_palette_background),
        ContextCompat.getColor(context, R.color.widget_palette_ink),
        ContextCompat.getColor(context, R.color.widget_palette_subtext),
        ContextCompat.getColor(context, R.color.widget_palette_faint),
        ContextCompat.getColor(context, R.color.widget_palette_gold_text),
        ContextCompat.getColor(context, R.color.widget_palette_gold_graphic),
        ContextCompat.getColor(context, R.color.widget_palette_red),
        ContextCompat.getColor(context, R.color.widget_palette_amber),
        ContextCompat.getColor(context, R.color.widget_palette_hairline),
        ContextCompat.getColor(context, R.color.widget_palette_seal_bg)
    )

    /**
     * 给文字上色——`setTextColor` 需显式传色值；
     * API 31+ 同时传入明/暗两套色值，更低版本按 context 当前配置取色。
     */
    fun setRemoteTextColor(views: RemoteViews, context: Context, viewId: Int, @ColorRes colorRes: Int) {
        applyRemoteColor(views, context, viewId, "setTextColor", colorRes)
    }

    /**
     * `ImageView.setColorFilter(…)` 的兼容包装——API 31+ 用
     * `setColorInt` 传入明/暗两套色值，更低版本走 `setInt("setColorFilter", …)`。
     */
    fun setRemoteColorFilter(views: RemoteViews, context: Context, viewId: Int, @ColorRes colorRes: Int) {
        applyRemoteColor(views, context, viewId, "setColorFilter", colorRes)
    }

    fun applyRemoteColor(views: RemoteViews, context: Context, viewId: Int, methodName: String, @ColorRes colorRes: Int) {
        // On API 31 (S) and above, the color is resolved under both forced night modes, and the
        // launcher picks the one matching its current theme. Below that, a single color from the
        // context's current configuration is stored, so it does not follow a later theme switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val lightColor = ContextCompat.getColor(withNightMode(context, false), colorRes)
            val darkColor = ContextCompat.getColor(withNightMode(context, true), colorRes)
            views.setColorInt(viewId, methodName, lightColor, darkColor)
        } else {
            val color = ContextCompat.getColor(context, colorRes)
            views.setInt(viewId, methodName, color)
        }
    }

    /** 复制一份 context 并强制 `Configuration.uiMode` 的 night 位，用于访问不同主题色值 */
    fun withNightMode(context: Context, night: Boolean): Context {
        val current = context.resources.configuration
        val cfg = Configuration(current)
        val targetBits = if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Clears only the night bits and sets the requested ones, keeping the UI mode type bits,
        // so a normal-type UI in night mode becomes a normal-type UI in day mode.
        cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or targetBits
        // createConfigurationContext returns a new context; the caller's configuration is left
        // untouched.
        return context.createConfigurationContext(cfg)
    }

    // ==================== 资源映射 ====================

    /** 按事件类型取图标资源，未知类型使用默认图标 */
    fun eventTypeIconRes(eventType: String): Int = when (eventType) {
        "breeding_plan"  -> R.drawable.ic_event_breeding_plan
        "bathing"        -> R.drawable.ic_event_bathing
        "weight_record"  -> R.drawable.ic_event_weight_record
        "production_due" -> R.drawable.ic_event_production_due
        "vaccine"        -> R.drawable.ic_event_vaccine
        "health_check"   -> R.drawable.ic_event_health_check
        "birthday"       -> R.drawable.ic_event_birthday
        "deworming"      -> R.drawable.ic_event_deworming
        else             -> R.drawable.ic_event_custom
    }

    // ==================== 格式化 ====================

    /** 把逾期 / 距今天数翻成可读字串；逾期时取绝对值显示 */
    fun formatTodoStatus(context: Context, event: TodoEvent): String {
        // Overdue events use the absolute day count, so daysUntil -3 reads as three days overdue.
        // For events that are not overdue, 0 and 1 get fixed strings; any other value, negative
        // included, goes through the days string.
        return if (event.isOverdue) {
            val d = abs(event.daysUntil)
            WidgetHelper.getLocalizedString(context, "w_todo_status_overdue", d, d)
        } else when (event.daysUntil) {
            0 -> context.getString(R.string.widget_todo_status_today)
            1 -> context.getString(R.string.widget_todo_status_tomorrow)
            else -> WidgetHelper.getLocalizedString(context, "w_todo_status_days", event.daysUntil, event.daysUntil)
        }
    }

    /**
     * 根据 daysUntil 决定时间文案：
     * - 今天 / 明天 → 精确 "HH:mm"（如果有时间戳）
     * - 其他         → 按本地化日期格式
     * - 无时间戳     → 原样返回 time 字段
     */
    fun formatEventTime(context: Context, event: TodoEvent): String {
        return when {
            // Today and tomorrow show the clock time in the device time zone from
            // eventTimestampMs. Without it, the raw time text is used.
            event.daysUntil == 0 || event.daysUntil == 1 -> {
                val ms = event.eventTimestampMs
                if (ms != null) {
                    SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))
                } else event.time
            }
            else -> {
                // Other days use resolvedTimestampMs with the localized date pattern and the
                // locale tag from WidgetHelper.loadLocale.
                val ms = event.resolvedTimestampMs
                if (ms != null) formatDate(ms, context.getString(R.string.widget_event_date_pattern), WidgetHelper.loadLocale(context))
                else event.time
            }
        }
    }

    fun formatDate(ms: Long, pattern: String, localeTag: String): String {
        return try {
            // Only en and zh-Hant are matched; every other tag, unknown ones included, formats in
            // Simplified Chinese.
            val locale = when (localeTag) {
                "en"      -> Locale.US
                "zh-Hant" -> Locale.TRADITIONAL_CHINESE
                else      -> Locale.SIMPLIFIED_CHINESE
            }
            SimpleDateFormat(pattern, locale).format(Date(ms))
        } catch (_: Throwable) {
            // An invalid pattern makes SimpleDateFormat throw, and this fallback shows HH:mm
            // instead of failing the widget render.
            SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))
        }
    }

    /** 「本窝体重预警」文案：掉重天数 · 克数 */
    fun formatWeightAlert(context: Context, alert: WeightAlert?): String {
        // No alert means healthy. An alert whose days and grams are both absent or not positive
        // also reads as healthy.
        if (alert == null) return context.getString(R.string.widget_weight_status_healthy)
        val lines = mutableListOf<String>()
        alert.days?.takeIf { it > 0 }?.let {
            lines.add(WidgetHelper.getLocalizedString(context, "w_weight_drop_days", it, it))
        }
        // Grams are rounded to the nearest whole number. Days 3 with dropGrams 12.6 give the days
        // text and the 13 g text, joined by a middle dot.
        alert.dropGrams?.takeIf { it > 0 }?.let {
            lines.add(context.getString(R.string.widget_weight_drop_g, Math.round(it).toInt()))
        }
        if (lines.isEmpty()) return context.getString(R.string.widget_weight_status_healthy)
        return lines.joinToString(" · ")
    }

    /** 按天数生成状态文案 */
    fun formatDayCount(context: Context, dayCount: Int?): String =
        when {
            // Null shows the delivered text with a dash, zero or negative means due today, and 1
            // has its own string. Larger counts use the delivered text with the number.
            dayCount == null -> context.getString(R.string.widget_cat_status_delivered, "—")
            dayCount <= 0 -> context.getString(R.string.widget_cat_status_due_today)
            dayCount == 1 -> context.getString(R.string.widget_cat_status_due_one, dayCount.toString())
            else -> context.getString(R.string.widget_cat_status_delivered, dayCount.toString())
        }

    /** 按天数绝对值取文案；0 天单独处理 */
    fun formatAbsDays(context: Context, days: Int): String {
        // The sign is dropped, so -3 and 3 give the same text; zero uses the today label.
        val abs = abs(days)
        return if (abs == 0) context.getString(R.string.widget_label_duration_today)
        else context.getString(R.string.widget_days_suffix, abs)
    }

    /** 数量文案；未知时显示破折号 */
    fun formatCount(context: Context, count: Int?): String = count?.toString() ?: "\u2014"

    /** 时长自动切换单位（≥ 90 分钟按小时显示，非整数保留一位小数） */
    fun formatDurationHours(context: Context, minutes: Int): Pair<String, String> {
        // From 90 minutes up, hours are shown: 120 gives "2", 90 gives "1.5" and 100 gives "1.7".
        // Below 90, minutes are shown, with negatives clamped to 0.
        return if (minutes >= 90) {
            val hours = minutes / 60.0
            val text = if (hours == floor(hours)) hours.toInt().toString() else String.format(Locale.US, "%.1f", hours)
            text to context.getString(R.string.widget_label_duration_hours)
        } else {
            max(minutes, 0).toString() to context.getString(R.string.widget_label_duration_minutes)
        }
    }

    /**
     * 概览「最近同步时间」；无时间戳或超过 7 天时返回 null。
     */
    fun formatSyncedAgo(context: Context, syncedAtMs: Long?, nowMs: Long): String? {
        val t = syncedAtMs ?: return null
        // Zero or negative timestamps count as unknown.
        if (t <= 0L) return null
        val deltaSec = (nowMs - t) / 1000
        // A sync time in the future, such as after a clock change, reads as just synced, as does
        // anything under one minute.
        if (deltaSec < 0L) return context.getString(R.string.widget_finance_just_synced)
        val deltaMin = (deltaSec / 60).toInt()
        if (deltaMin < 1) return context.getString(R.string.widget_finance_just_synced)
        if (deltaMin < 60) {
            return WidgetHelper.getLocalizedString(context, "w_overview_synced_min", deltaMin, deltaMin)
        }
        // Minutes and hours truncate: 125 minutes is 2 hours, and 23h59m still reads in hours.
        val hours = deltaMin / 60
        if (hours < 24) {
            return WidgetHelper.getLocalizedString(context, "w_overview_synced_hour", hours, hours)
        }
        // From 24 hours on, calendar days are counted instead of elapsed time, with a minimum of
        // 1; beyond 7 days nothing is shown.
        val days = max(daysBetween(t, nowMs), 1)
        // 超过 7 天不再显示
        if (days > 7) return null
        return WidgetHelper.getLocalizedString(context, "w_overview_synced_day", days, days)
    }

    // ==================== 时间工具 ====================

    fun startOfDayMs(epochMs: Long): Long {
        // Uses the device's default time zone, so the same instant can map to different days on
        // devices in different zones.
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** 返回 `toMs - fromMs` 的整天差（忽略时分秒）；负值表示 from 在 to 之后。 */
    @JvmStatic
    fun daysBetween(fromMs: Long, toMs: Long): Int {
        val start = startOfDayMs(fromMs)
        val end = startOfDayMs(toMs)
        // Rounding instead of truncating absorbs 23- or 25-hour days at daylight-saving changes.
        // For example, 23 hours between two local midnights still counts as 1 day.
        return Math.round((end - start).toDouble() / TimeUnit.DAYS.toMillis(1)).toInt()
    }

    /**
     * 产房 PendingIntent —— 使用 `labor:<op>` 的 requestCode 保证各自独立，
     * 标志为 `FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE`。
     */
    fun createLaborPendingIntent(context: Context, op: String): PendingIntent {
        // The op extra tells LaborActionReceiver which action was tapped.
        val intent = Intent(context, LaborActionReceiver::class.java).apply {
            action = "com.galmero.cattery.WIDGET_LABOR_ACTION"
            putExtra("op", op)
        }
        // Requests that share an intent and a request code reuse one PendingIntent, so hashing
        // labor:<op> gives each op its own slot. FLAG_UPDATE_CURRENT refreshes the extras, and
        // FLAG_IMMUTABLE satisfies the mutability flag that API 31+ targets must set.
        return PendingIntent.getBroadcast(
            context,
            "labor:$op".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ==================== 解析辅助 ====================

    fun normalizeTimestamp(ms: Long): Long? = when {
        // Non-positive values are treated as missing.
        ms <= 0 -> null
        // 1_700_000_000 seconds becomes 1_700_000_000_000 ms.
        ms < 100_000_000_000L -> ms * 1000   // 看起来是秒级时间戳，就地放大
        ms > 9_999_999_999_999L -> ms / 1000 // 微秒级收敛到毫秒
        else -> ms
    }

    fun toJsonObjects(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = mutableListOf<JSONObject>()
        // Non-object entries, nulls included, are skipped, so indices in the result need not match
        // the source array.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    /** 从交配计划 JSON 数组构建 `BreedingPlan` 列表（只保留 status=1 的计划）。 */
    fun parseBreedingPlans(arr: JSONArray?): ArrayList<BreedingPlan> {
        val out = arrayListOf<BreedingPlan>()
        for (plan in toJsonObjects(arr)) {
            // A plan needs an id in string or numeric form. Its status must be exactly 1; a
            // missing status reads as -1 and the plan is skipped.
            val id = optNonEmptyString(plan, "id") ?: optLongValue(plan, "id")?.toString() ?: continue
            val status = plan.optInt("status", -1)
            if (status != 1) continue

            val mother = plan.optJSONObject("mother")
            val father = plan.optJSONObject("father")
            // Gestation length comes from expected_production_days, then breedDay, then 65.
            val breedDay = optInteger(plan, "expected_production_days")
                ?: optInteger(plan, "breedDay") ?: 65

            // 若有实际交配时间 → 按当前时间实时计算天数
            val breedTsMs = parseBreedDateMs(plan.opt("actual_breeding_date"))
            val currentDay: Int
            val countdown: Int
            val dueDate: String?
            if (breedTsMs != null) {
                currentDay = daysBetween(breedTsMs, System.currentTimeMillis())
                countdown = breedDay - currentDay
                dueDate = null
            } else {
                // Without a breeding date, the stored currentDay and countdownDay are used.
                currentDay = plan.optInt("currentDay", 0)
                val csIntRaw = optInteger(plan, "countdownDay")
                val csInt = when {
                    // A countdown that is 0 or missing is recomputed from currentDay when
                    // currentDay is positive, so 65 - 60 gives 5. Otherwise a stored 0 is kept and
                    // a missing value becomes 0.
                    csIntRaw == null || csIntRaw == 0 -> when {
                        currentDay > 0 -> breedDay - currentDay
                        csIntRaw != null -> csIntRaw
                        else -> 0
                    }
                    else -> csIntRaw
                }
                countdown = csInt
                dueDate = optNonEmptyString(plan, "dueDate")
            }

            out.add(
                BreedingPlan(
                    id          = id,
                    motherName  = mother?.let { optNonEmptyString(it, "name").orEmpty() }.orEmpty(),
                    motherThumb = mother?.let { optNonEmptyString(it, "thumb") },
                    fatherName  = father?.let { optNonEmptyString(it, "name").orEmpty() }.orEmpty(),
                    fatherThumb = father?.let { optNonEmptyString(it, "thumb") },
                    currentDay  = currentDay,
                    countdownDay = countdown,
                    dueDateText = dueDate,
                    breedDay    = breedDay,
                    breedingTimestampMs = breedTsMs
                )
            )
        }
        return out
    }

    /**
     * Tried in order by parseBreedDateMs. SimpleDateFormat.parse(String) accepts a prefix and
     * ignores trailing text, so the first pattern already succeeds for any string starting with a
     * date. The time part is then dropped, giving local midnight.
     */
    val DATE_FORMATS = arrayOf(
        "yyyy-MM-dd",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ"
    )

    private fun parseBreedDateMs(raw: Any?): Long? {
        // JSON null, blank text and the literal string null all mean no date.
        if (raw == null || raw == JSONObject.NULL) return null
        // Numbers and numeric strings are taken as milliseconds, with values over 13 digits
        // divided by 1000. Unlike normalizeTimestamp, seconds are not scaled up.
        if (raw is Number) {
            val n = raw.toLong()
            if (n <= 0) return null
            return if (n > 9_999_999_999_999L) n / 1000 else n
        }
        val s = raw.toString()
        if (s.isBlank() || s == "null") return null
        s.toLongOrNull()?.let { n ->
            if (n <= 0) return null
            return if (n > 9_999_999_999_999L) n / 1000 else n
        }
        for (pattern in DATE_FORMATS) {
            try {
                // A fresh formatter is built for each attempt. The first pattern that parses wins
                // and later ones are not tried.
                val fmt = SimpleDateFormat(pattern, Locale.US)
                return fmt.parse(s)?.time
            } catch (e: Throwable) {
                // 继续尝试下一格式
            }
        }
        return null
    }

    fun parseTimestampMs(raw: Any?): Long? {
        if (raw == null || raw == JSONObject.NULL) return null
        // Numbers go through normalizeTimestamp, so seconds, milliseconds and microseconds all
        // come back as milliseconds.
        if (raw is Number) return normalizeTimestamp(raw.toLong())
        val t = raw.toString().trim()
        if (t.isEmpty() || t == "null") return null
        t.toLongOrNull()?.let { return normalizeTimestamp(it) }
        // A space between date and time is turned into T so the ISO parsers accept yyyy-MM-dd
        // HH:mm:ss.
        val normalized = if (' ' in t) t.replaceFirst(' ', 'T') else t
        return try {
            // Strings with an offset parse as OffsetDateTime; anything else is read as a local
            // date-time in the device zone. A bare date without a time fails both and gives null.
            java.time.OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
        } catch (e: Throwable) {
            try {
                java.time.LocalDateTime.parse(normalized)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            } catch (_: Throwable) {
                null
            }
        }
    }

    fun optInteger(obj: JSONObject, key: String): Int? {
        // Absent keys and JSON null give null, not 0.
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        // Numbers are truncated, so 3.9 becomes 3. Strings must be plain integers: "12" gives 12,
        // but "12.5" gives null.
        return when (raw) {
            is Number -> raw.toInt()
            else -> obj.optString(key, "").toIntOrNull()
        }
    }

    fun optFlexibleBoolean(obj: JSONObject, key: String): Boolean? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // Strings are trimmed and lowercased: " TRUE " is true, "0" is false, and "yes" is null.
        return when (val raw = obj.opt(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().lowercase(Locale.US)) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
            else -> null
        }
    }

    fun optBigDecimal(obj: JSONObject, key: String): BigDecimal? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return try {
            // Numbers are converted through their text, so a Double 0.1 becomes exactly 0.1 rather
            // than its binary expansion. Thousands separators are removed, so "1,234.50" gives
            // 1234.50. Other malformed text is caught and gives null.
            when (val raw = obj.opt(key)) {
                is Number -> BigDecimal(raw.toString())
                is String -> raw.trim().replace(",", "").takeIf { it.isNotEmpty() && it != "null" }?.let { BigDecimal(it) }
                else -> null
            }
        } catch (_: NumberFormatException) {
            null
        }
    }

    fun optDoubleValue(obj: JSONObject, key: String): Double? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        (raw as? Number)?.let { return it.toDouble() }
        // Non-number values fall back to their text, so "12.5" parses but "abc" gives null.
        val s = obj.optString(key, "")
        return s.toDoubleOrNull()
    }

    fun optLongValue(obj: JSONObject, key: String): Long? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = obj.opt(key)
        (raw as? Number)?.let { return it.toLong() }
        // Numeric values are truncated to whole numbers. Strings must be integer text, so "1.5e3"
        // yields null.
        return obj.optString(key, "").toLongOrNull()
    }

    fun optNonEmptyString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // optString turns numbers into text, so a numeric id comes back as its string. Empty text
        // and the literal null both count as missing.
        val s = obj.optString(key, "")
        return if (s.isEmpty() || s == "null") null else s
    }

    /**
     * Returns the first value with visible characters, trimmed, or null when every value is null
     * or blank.
     */
    fun firstNonBlank(vararg values: String?): String? =
        values.firstNotNullOfOrNull { v -> if (v.isNullOrBlank()) null else v?.trim() }
}
