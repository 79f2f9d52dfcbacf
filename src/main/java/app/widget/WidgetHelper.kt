/*
 * Stateless helpers for the widget builders. loadLocale reads the stored choice on every call and
 * feeds both localizedContext and localeTag. buildUri underlies every build*Uri link, and
 * buildOpenPendingIntent wraps such a link for a click. Images flow from loadImage to
 * loadCachedImage, which looks up a SHA-1-named cache file, downloads it only for critical loads,
 * then decodes it downsampled. The bitmap drawers convert dp with dpToPixels, keep sizes at 1 px
 * or more, and share centerCropShader for photos.
 */
package app.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 小组件共用的辅助方法：界面语言、深链与 PendingIntent、图片缓存、位图绘制、单位换算。
 *
 * 语言存于 "cattery_widgets" 的 [LOCALE_KEY]（"en" / "zh-Hant" / 其他为简体），未设置时跟随系统。
 * 深链形如 `cattery://app/<path>?<query>`，由 MainActivity 交给 Flutter 路由。
 */
object WidgetHelper {
    const val LOCALE_KEY = "widget_locale"
    /**
     * Scheme of every link that buildUri builds; the authority is always app.
     */
    const val SCHEME = "cattery"

    // ==================== 语言 ====================

    fun loadLocale(context: Context): String {
        val stored = WidgetData.getPrefs(context).getString(LOCALE_KEY, null)
        // Only these two exact values are kept; a stored "fr" yields zh-Hans, and a missing or
        // empty value falls back to the system locale.
        if (stored == "en" || stored == "zh-Hant") return stored
        if (!stored.isNullOrEmpty()) return "zh-Hans"
        val sys = Locale.getDefault()
        return when {
            sys.language == "en" -> "en"
            // Examples: en-US gives en; zh-TW, or zh with script Hant, gives zh-Hant; zh-CN gives
            // zh-Hans, and so does any other language such as de.
            sys.language == "zh" && (sys.script == "Hant" || sys.country in setOf("TW", "HK", "MO")) -> "zh-Hant"
            else -> "zh-Hans"
        }
    }

    /** The locale tag; WidgetData.formatDate takes it. */
    fun localeTag(context: Context): String = loadLocale(context)

    fun localizedContext(context: Context): Context {
        val locale = when (loadLocale(context)) {
            "en" -> Locale.ENGLISH
            "zh-Hant" -> Locale.TRADITIONAL_CHINESE
            else -> Locale.SIMPLIFIED_CHINESE
        }
        // Copying the configuration leaves the caller's Resources untouched; only the returned
        // context reads strings in the widget language.
        val cfg = Configuration(context.resources.configuration)
        cfg.setLocale(locale)
        return context.createConfigurationContext(cfg)
    }

    /** plurals/<name>: the first argument is the quantity, the rest (or, alone, itself) the format arguments. */
    fun getLocalizedString(context: Context, name: String, vararg args: Any?): String {
        // getIdentifier returns 0 for an unknown name, and getQuantityString then throws
        // Resources.NotFoundException.
        val id = context.resources.getIdentifier(name, "plurals", context.packageName)
        val quantity = (args.firstOrNull() as? Number)?.toInt() ?: 0
        // Examples: ("cats", 3) gives quantity 3 and format args [3]; ("cats", 3, "Mimi") gives
        // quantity 3 and args ["Mimi"]; a non-number first argument gives quantity 0.
        val formatArgs = if (args.size > 1) args.copyOfRange(1, args.size) else args
        return context.resources.getQuantityString(id, quantity, *formatArgs)
    }

    // ==================== 深链 ====================

    fun buildUri(path: String, params: List<Pair<String, String?>>): Uri {
        val b = Uri.Builder().scheme(SCHEME).authority("app").path(path)
        for ((k, v) in params) if (!v.isNullOrEmpty()) b.appendQueryParameter(k, v)
        return b.build()
    }

    fun buildUri(path: String, params: Map<String, String?>): Uri = buildUri(path, params.toList())

    /** Mode 1 the overdue list, 2 one event, 3 the whole list. */
    fun buildTodoUri(mode: Int, eventId: String?): Uri = when (mode) {
        1 -> buildUri("todo", listOf("filter" to "overdue"))
        // A null eventId drops the parameter, giving the same link as the whole list.
        2 -> buildUri("todo", listOf("eventId" to eventId))
        else -> buildUri("todo", emptyList())
    }

    fun buildBreedingUri(planId: String?): Uri = buildUri("breeding", listOf("planId" to planId))

    /** Mode 7 the feeding list, 4 one cat. */
    fun buildFeedingUri(mode: Int, catId: String?, planId: String?): Uri =
        if (mode == 4) buildUri("feeding", listOf("catId" to catId, "planId" to planId))
        else buildUri("feeding", emptyList())

    fun buildWeightUri(catId: String?): Uri = buildUri("weight", listOf("catId" to catId))

    fun buildOrdersUri(orderId: String?): Uri = buildUri("orders", listOf("orderId" to orderId))

    fun buildDailyUri(recordId: String): Uri = buildUri("record", listOf("recordId" to recordId))

    /** Opens the app's main activity on [uri]; one request code per link, since targets share a layout. */
    fun buildOpenPendingIntent(context: Context, uri: Uri): PendingIntent {
        // setPackage keeps the view intent inside this app; NEW_TASK is required to start an
        // activity from a non-activity context, and CLEAR_TOP clears any activities above an
        // existing instance.
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Android 12 and later require a declared mutability such as FLAG_IMMUTABLE;
        // UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same link.
        return PendingIntent.getActivity(
            context, uri.toString().hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ==================== 图片 ====================

    /**
     * [defaults] marks the parameters of [loadCachedImage] the caller leaves at their defaults:
     * 4 maxSizePx (512), 8 critical (false, the cache only). Rendering reads the cache; the worker downloads.
     */
    fun loadImage(context: Context, defaults: Int, url: String?): Bitmap? {
        // Null or blank URLs return null before any disk access.
        if (url.isNullOrBlank()) return null
        // Examples: defaults 12 gives a 512 px limit and a cache-only read; defaults 0 gives 800
        // px and a download on a miss.
        return loadCachedImage(context, url, if (defaults and 4 != 0) 512 else 800, defaults and 8 == 0)
    }

    /** Reads cacheDir/widget_image_cache; a critical load downloads on a miss. Null on any failure. */
    fun loadCachedImage(context: Context, url: String, maxSizePx: Int, critical: Boolean): Bitmap? {
        return try {
            val dir = File(context.applicationContext.cacheDir, "widget_image_cache").apply { mkdirs() }
            val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            // Each digest byte becomes two hex digits, so every URL maps to one 40-character file
            // name.
            val file = File(dir, digest.joinToString("") { "%02x".format(it) })
            if (!file.exists()) {
                // A non-critical miss returns null without touching the network.
                if (!critical) return null
                download(url, file)
            }
            file.setLastModified(System.currentTimeMillis())
            decodeSampled(file, maxSizePx)
        } catch (e: Throwable) {
            Log.w("CatteryWidget", "图片加载失败 $url: ${e.message}")
            null
        }
    }

    private fun download(url: String, file: File) {
        // A non-HTTP URL fails this cast, and the ClassCastException reaches loadCachedImage's
        // catch.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // Only status 200 counts; any other status throws before a file is created.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            // Writing to a .part file and then renaming keeps a half-written download from ever
            // appearing under the name that loadCachedImage checks.
            val tmp = File(file.path + ".part")
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(file)) throw IllegalStateException("rename failed")
        } finally {
            // Runs even when the status check or the copy throws.
            conn.disconnect()
        }
    }

    private fun decodeSampled(file: File, maxSizePx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled. An undecodable file
        // leaves them at -1, so the loop never runs and the second decode returns null.
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Example: a 3000×2000 file with a 512 limit stops at sample 4 and decodes to about
        // 750×500; with an 800 limit it stops at 2, giving 1500×1000.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSizePx) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    // ==================== 位图 ====================

    /** A circle: the photo cropped round, or the name's first letter in [fg] on [bg]. */
    fun makeAvatar(context: Context, sizeDp: Float, photo: Bitmap?, name: String, bg: Int, fg: Int): Bitmap {
        // createBitmap rejects a zero width or height, hence the 1 px floor.
        val size = dpToPixels(context, sizeDp).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = size / 2f
        if (photo != null) {
            paint.shader = centerCropShader(photo, size.toFloat(), size.toFloat())
            canvas.drawCircle(r, r, r, paint)
            // The photo path returns early, so the background and the letter are drawn only when
            // there is no photo.
            return bmp
        }
        paint.color = bg
        canvas.drawCircle(r, r, r, paint)
        // A blank name draws only the background circle.
        val letter = name.trim().take(1)
        if (letter.isNotEmpty()) {
            paint.color = fg
            paint.textSize = size * 0.5f
            paint.textAlign = Paint.Align.CENTER
            // Shifts the baseline so the glyph's vertical center sits on r: with ascent -40 and
            // descent 10, y is r + 15.
            canvas.drawText(letter, r, r - (paint.descent() + paint.ascent()) / 2f, paint)
        }
        return bmp
    }

    fun placeholderAvatar(context: Context, sizeDp: Float, name: String, bg: Int, fg: Int): Bitmap =
        makeAvatar(context, sizeDp, null, name, bg, fg)

    /** A ring: the [track] circle with a [color] arc from 12 o'clock for [progress] (0..1). */
    fun progressRing(context: Context, sizeDp: Float, progress: Float, track: Int, color: Int, strokeDp: Float): Bitmap {
        val size = dpToPixels(context, sizeDp).coerceAtLeast(1)
        val stroke = dpToPx(context, strokeDp)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        // Insetting by half the stroke keeps the whole stroke inside the bitmap.
        val oval = RectF(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2)
        paint.color = track
        canvas.drawOval(oval, paint)
        paint.color = color
        // -90° starts at 12 o'clock and a positive sweep runs clockwise; progress 0.25 draws 90°,
        // and values outside 0..1 are clamped.
        canvas.drawArc(oval, -90f, 360f * progress.coerceIn(0f, 1f), false, paint)
        return bmp
    }

    /** A line through the numeric values of [series], a third as high as wide; null under two points. */
    fun sparkline(context: Context, widthDp: Float, series: List<*>, color: Int): Bitmap? {
        // Non-numbers and nulls are dropped before the two-point check.
        val values = series.mapNotNull { (it as? Number)?.toFloat() }
        if (values.size < 2) return null
        val w = dpToPixels(context, widthDp).coerceAtLeast(2)
        val h = dpToPixels(context, widthDp / 3f).coerceAtLeast(2)
        val pad = dpToPx(context, 1.5f)
        val lo = values.min()
        // A flat series would divide by zero; a span of 1 puts every point on the bottom line
        // instead.
        val span = (values.max() - lo).takeIf { it > 0f } ?: 1f
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = pad + (w - 2 * pad) * i / (values.size - 1)
            // Canvas y grows downward, so the minimum sits at h - pad and the maximum at pad.
            val y = h - pad - (h - 2 * pad) * (v - lo) / span
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dpToPx(context, 1.5f)
            this.color = color
        })
        return bmp
    }

    /** [src] center-cropped to wDp × hDp with rounded corners. */
    fun roundedBitmap(context: Context, src: Bitmap, wDp: Float, hDp: Float, radiusDp: Float): Bitmap {
        val w = dpToPixels(context, wDp).coerceAtLeast(1)
        val h = dpToPixels(context, hDp).coerceAtLeast(1)
        val r = dpToPx(context, radiusDp)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = centerCropShader(src, w.toFloat(), h.toFloat()) }
        Canvas(bmp).drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, paint)
        return bmp
    }

    private fun centerCropShader(src: Bitmap, w: Float, h: Float): BitmapShader {
        // The larger ratio makes the image cover both sides: 200×100 into 50×50 scales by 0.5 to
        // 100×50, then shifts x by -25 to center it.
        val scale = max(w / src.width, h / src.height)
        val m = Matrix().apply {
            setScale(scale, scale)
            postTranslate((w - src.width * scale) / 2f, (h - src.height * scale) / 2f)
        }
        return BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(m) }
    }

    // ==================== 单位与颜色 ====================

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /**
     * Rounds to the nearest pixel, e.g. 1.5 dp at density 2.625 is 3.94, giving 4.
     */
    fun dpToPixels(context: Context, dp: Float): Int = dpToPx(context, dp).roundToInt()

    /** yyyyMMdd as an int, e.g. 20240305. */
    fun dateKey(cal: Calendar): Int =
        cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)

    /**
     * Scales the color's existing alpha rather than replacing it: alpha 128 with 0.5 gives 64.
     */
    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((Color.alpha(color) * alpha.coerceIn(0f, 1f)).roundToInt(), Color.red(color), Color.green(color), Color.blue(color))
}
