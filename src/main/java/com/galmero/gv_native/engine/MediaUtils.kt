package com.galmero.gv_native.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

/** 剪辑引擎共用的工具：素材探测、编解码辅助、网络状态与错误查找。 */
object MediaUtils {
    /** 引擎所在的应用 Context，插件挂上引擎时设置。 */
    @JvmStatic
    var appContext: Context? = null

    /** 进程内唯一的网络观测。 */
    var networkWatcher: NetworkWatcher? = null

    fun planError(message: String): ExportError = ExportError("PLAN", message)

    /**
     * 读导出计划：缺省值补齐，名字不在 [Presets] 里的转场、出入场、缓动、图层属性、
     * 片段功能与比例，以及没有片段、时长不为正、曲线变速缺点、LUT 不在 luts 表里，都报 PLAN。
     */
    fun parsePlan(json: JSONObject): EditPlan = try {
        // Any JSONException, such as getString failing on a required bgm, voice, track or layer
        // path, becomes a PLAN error with the original as cause.
        readPlan(json)
    } catch (e: org.json.JSONException) {
        throw ExportError("PLAN", "计划缺字段:${e.message}", e)
    }

    private fun readPlan(json: JSONObject): EditPlan {
        // The ratio defaults to 9:16 and must be a key of Presets.ratios, whose value supplies the
        // default design width and height.
        val ratio = json.optString("ratio", "9:16")
        val size = Presets.ratios()[ratio] as? kotlin.Pair<*, *> ?: throw planError("不认识的画面比例:$ratio")
        val luts = json.optJSONObject("luts")
        val segs = json.optJSONArray("segments")
        if (segs == null || segs.length() == 0) throw planError("计划里没有片段")
        val segments = ArrayList<GvSegmentSpec>()
        // Segments are parsed in order with their position as i, which becomes the default index
        // and id.
        for (i in 0 until segs.length()) segments.add(parseSegment(segs.optJSONObject(i) ?: throw planError("第 ${i + 1} 段不是对象"), i, luts))
        val transitions = ArrayList<AnimPart>()
        json.optJSONArray("transitions")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: throw planError("第 ${i + 1} 个转场不是对象")
                // Every transition must be a Presets.transitions name or cut.
                transitions.add(parseAnimPart(t, Presets.transitions, "转场"))
            }
        }
        val audio = json.optJSONObject("audio") ?: JSONObject()
        val out = json.optJSONObject("output") ?: JSONObject()
        // Output defaults are 30 fps, scale 1, bitrate 0, h264, loudnorm on, high profile, a
        // 1-second GOP and no B-frames.
        val output = OutputSpec(
            out.optString("path", ""), out.optInt("fps", 30), out.optDouble("scale", 1.0), out.optInt("bitrate", 0),
            out.optString("codec", "h264"), out.optBoolean("loudnorm", true), out.optString("profile", "high"),
            out.optDouble("gopSec", 1.0), out.optBoolean("bframes", false),
        )
        // This check comes before endMs below, which divides by fps.
        if (output.fps <= 0 || output.scale <= 0) throw planError("输出帧率或缩放不对:${output.fps} / ${output.scale}")
        // 配乐与音轨不给 end 时放到成片结束。
        val endMs = FrameIndex(segments.map { it.dur }, transitions, output.fps).frameCount() * 1000 / output.fps
        val features = strings(json.optJSONArray("features"))
        // The first feature not in Presets.clipKeys fails the plan.
        features.firstOrNull { !Presets.clipKeys.contains(it) }?.let { throw planError("不认识的功能:$it") }
        return EditPlan(
            ratio, json.optInt("designW", size.first as Int), json.optInt("designH", size.second as Int),
            segments, transitions, layers(json.optJSONArray("overlays")), json.optBoolean("keepOriginal", true),
            audio.optJSONObject("bgm")?.let {
                // bgm needs a path; it loops by default and ends at endMs unless end is given.
                BgmSpec(it.getString("path"), it.optInt("inMs"), it.optInt("start"), it.optInt("end", endMs),
                    it.optDouble("volume", 1.0), it.optInt("fadeIn"), it.optInt("fadeOut"), it.optBoolean("loop", true))
            },
            objects(audio.optJSONArray("voice")).mapTo(ArrayList()) { VoiceSpec(it.getString("path"), it.optInt("start"), it.optInt("dur")) },
            audio.optJSONObject("duck")?.let { DuckSpec(it.optInt("attack", 200), it.optDouble("db", -12.0), it.optInt("release", 400)) },
            json.optBoolean("aigcBadge"), json.optJSONObject("badge")?.let(::parseLayer),
            json.optJSONArray("aigcTrace")?.let(::strings), output, features,
            objects(audio.optJSONArray("tracks")).mapTo(ArrayList()) {
                // Tracks need a path; unlike bgm they do not loop by default, and duck defaults to
                // none.
                TrackSpec(it.optString("id"), it.optString("kind", "bed"), it.getString("path"), it.optInt("inMs"), it.optInt("start"),
                    it.optInt("end", endMs), it.optDouble("volume", 1.0), it.optInt("fadeIn"), it.optInt("fadeOut"),
                    it.optBoolean("loop"), it.optString("duck", "none"))
            },
            entries(json.optJSONObject("reversed")) { _, it ->
                ReversedSpec(it.getString("path"), it.optDouble("aMs"), it.optDouble("eMs"), it.optInt("origW"), it.optInt("origH"))
            },
            HashMap<String, String>().also { map -> json.optJSONObject("retimed")?.let { o -> o.keys().forEach { map[it] = o.getString(it) } } },
            entries(json.optJSONObject("proxies")) { _, it ->
                ProxyMedia(it.optBoolean("hasEffect"), it.getString("path"), it.optInt("w"), it.optInt("h"), it.optLong("offsetUs"))
            },
        )
    }

    private fun parseSegment(s: JSONObject, i: Int, luts: JSONObject?): GvSegmentSpec {
        // A missing dur reads as 0 and is rejected like any non-positive value.
        val dur = s.optInt("dur")
        if (dur <= 0) throw planError("第 ${i + 1} 段时长不对:$dur")
        val kind = s.optString("kind", "video")
        // Only video and photo require a path; other kinds, such as card, may have none.
        if ((kind == "video" || kind == "photo") && s.optString("path").isEmpty()) throw planError("第 ${i + 1} 段没有素材路径")
        val speed = s.optDouble("speed", 1.0)
        val map = s.optJSONObject("speedMap")
        // curved defaults to whether speedMap is present; curved true without a map reads empty
        // arrays and fails the point check.
        val curved = s.optBoolean("curved", map != null)
        val speedMap = if (curved) {
            val xs = doubles(map?.optJSONArray("xs"))
            val ys = doubles(map?.optJSONArray("ys"))
            // A curve needs at least two points and as many ys as xs.
            if (xs.size < 2 || xs.size != ys.size) throw planError("第 ${i + 1} 段曲线变速的点不对")
            PiecewiseCurve(xs, ys, true)
        } else {
            // A constant speed is stored as a flat two-point curve from 0 to 1.
            PiecewiseCurve(doubleArrayOf(0.0, 1.0), doubleArrayOf(speed, speed), false)
        }
        val frame = s.optJSONObject("frame") ?: JSONObject()
        // look.lut is a name looked up in the plan's luts object. An empty name means no LUT; an
        // unknown name or an empty mapping fails the plan.
        val lut = s.optJSONObject("look")?.optString("lut")?.takeIf { it.isNotEmpty() }?.let {
            luts?.optString(it)?.takeIf { p -> p.isNotEmpty() } ?: throw planError("第 ${i + 1} 段的 LUT 不在 luts 里:$it")
        }
        val anim = s.optJSONObject("anim")?.let { a ->
            ClipAnimSpec(
                a.optJSONObject("in")?.let { parseAnimPart(it, Presets.transitionsIn, "入场") },
                a.optJSONObject("out")?.let { parseAnimPart(it, Presets.transitionsOut, "出场") },
                a.optJSONObject("cam")?.let {
                    val type = it.optString("type")
                    // The camera type must be in Presets.pushPull; k defaults to 0.1.
                    if (!Presets.pushPull.contains(type)) throw planError("不认识的相机效果:$type")
                    CamSpec(type, it.optDouble("k", 0.1))
                },
            )
        }
        val orig = s.optJSONObject("orig") ?: JSONObject()
        // Defaults: index and id are the segment's position; the frame fit is cover, centred at
        // 0.5, 0.5 with zoom 1; the card colour is black; the crop size is 1×1; and a missing bg
        // becomes BgSpec.DEFAULT. A look object always yields a LookSpec, even with no lut.
        return GvSegmentSpec(
            s.optInt("index", i), s.optString("id", "$i"), kind, s.optString("path").takeIf { it.isNotEmpty() },
            s.optString("srcKey").takeIf { it.isNotEmpty() }, dur, s.optInt("inMs"), speed, s.optBoolean("freeze"),
            GvFrameSpec(frame.optString("fit", "cover"), frame.optDouble("x", 0.5), frame.optDouble("y", 0.5),
                frame.optDouble("zoom", 1.0), frame.optString("motion", "none"), frame.optInt("panDir")),
            s.optString("grade").takeIf { it.isNotEmpty() },
            OrigSpec(orig.optDouble("volume", 1.0), orig.optInt("fadeIn"), orig.optInt("fadeOut"), orig.optBoolean("on", true)),
            color(s.opt("card")) ?: Triple(0f, 0f, 0f), layers(s.optJSONArray("layers")), speedMap, curved, s.optBoolean("reverse"),
            s.optJSONObject("orient")?.let { OrientSpec(it.optInt("rot"), it.optBoolean("flip")) },
            s.optJSONObject("crop")?.let { CropSpec(it.optDouble("x"), it.optDouble("y"), it.optDouble("w", 1.0), it.optDouble("h", 1.0)) },
            s.optJSONObject("look")?.let { LookSpec(lut) }, anim,
            s.optJSONObject("bg")?.let { BgSpec(it.optInt("blur", BgSpec.DEFAULT.blur), color(it.opt("color"))) } ?: BgSpec.DEFAULT,
        )
    }

    private fun parseAnimPart(o: JSONObject, allowed: Set<*>, what: String): AnimPart {
        val type = o.optString("type")
        // cut passes only when parsing transitions; a missing dur defaults to 500 ms.
        if (!allowed.contains(type) && !(what == "转场" && type == "cut")) throw planError("不认识的$what:$type")
        return AnimPart(type, o.optInt("dur", 500))
    }

    private fun parseLayer(o: JSONObject): GvLayerSpec {
        // A layer animation has main tracks plus an optional loop window with its own tracks.
        val anim = o.optJSONObject("anim")?.let { a -> LayerAnimSpec(tracks(a.optJSONObject("tracks")),
            a.optJSONObject("loop")?.let { LoopSpec(it.optDouble("from"), it.optDouble("to"), it.optDouble("period"), tracks(it.optJSONObject("tracks"))) }) }
        // Layers need a path. w and h default to 1, the whole frame, and a missing end stays
        // Int.MAX_VALUE, which drawLayer treats as open-ended.
        return GvLayerSpec(
            o.optString("id"), o.getString("path"), o.optDouble("x"), o.optDouble("y"), o.optDouble("w", 1.0), o.optDouble("h", 1.0),
            o.optInt("start"), o.optInt("end", Int.MAX_VALUE), o.optInt("fadeIn"), o.optInt("fadeOut"),
            o.optJSONObject("enter")?.let { EnterSpec(it.optInt("dur"), it.optDouble("dx"), it.optDouble("dy")) },
            o.optJSONObject("move")?.let { MoveSpec(it.optDouble("x1"), it.optDouble("y1"), it.optInt("t0"), it.optInt("dur")) },
            o.optDouble("z"), anim, o.optJSONObject("reveal")?.let { RevealSpec(ArrayList(doubles(it.optJSONArray("lines")).toList())) },
        )
    }

    private fun tracks(o: JSONObject?): Map<String, List<EaseKey>> {
        val map = LinkedHashMap<String, List<EaseKey>>()
        o?.keys()?.forEach { prop ->
            if (!Presets.animatedProps.contains(prop)) throw planError("不认识的图层动画属性:$prop")
            // Each property must be in Presets.animatedProps, and each key's ease must be in
            // Presets.easings (default linear). Keys are sorted by time, whatever order the JSON
            // lists them in.
            map[prop] = objects(o.optJSONArray(prop)).map {
                val ease = it.optString("ease", "linear")
                if (!Presets.easings.contains(ease)) throw planError("不认识的缓动:$ease")
                EaseKey(it.optDouble("t"), it.optDouble("v"), ease)
            }.sortedBy { it.time }
        }
        return map
    }

    /** "#rrggbb" 或 [r, g, b]（0–1）。 */
    private fun color(v: Any?): Triple<Float, Float, Float>? = when (v) {
        is String -> v.removePrefix("#").toLongOrNull(16)?.let { Triple((it shr 16 and 255) / 255f, (it shr 8 and 255) / 255f, (it and 255) / 255f) }
        is org.json.JSONArray -> doubles(v).takeIf { it.size >= 3 }?.let { Triple(it[0].toFloat(), it[1].toFloat(), it[2].toFloat()) }
        else -> null
    }

    private fun layers(a: org.json.JSONArray?): ArrayList<GvLayerSpec> = objects(a).mapTo(ArrayList(), ::parseLayer)
    /**
     * Non-object entries are skipped silently.
     */
    private fun objects(a: org.json.JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull(a::optJSONObject)
    private fun strings(a: org.json.JSONArray?): ArrayList<String> = if (a == null) ArrayList() else (0 until a.length()).mapTo(ArrayList(), a::optString)
    /**
     * optDouble yields NaN for an entry that is not a number.
     */
    private fun doubles(a: org.json.JSONArray?): DoubleArray = if (a == null) DoubleArray(0) else DoubleArray(a.length(), a::optDouble)
    /**
     * Only object values are read; other entries are skipped.
     */
    private fun <T> entries(o: JSONObject?, read: (String, JSONObject) -> T): HashMap<String, T> =
        HashMap<String, T>().also { map -> o?.keys()?.forEach { k -> o.optJSONObject(k)?.let { map[k] = read(k, it) } } }

    /** 当前网络：是否连通、类型（wifi / cellular / ethernet / other / none）、是否计费。 */
    fun readNetworkState(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // No ConnectivityManager, no active network or no capabilities all report disconnected,
        // type none and unmetered.
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?: return mapOf("connected" to false, "type" to "none", "metered" to false)
        // With several transports the first match wins: wifi, then cellular, then ethernet.
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // connected only means the INTERNET capability is present; metered means NOT_METERED is
        // absent.
        return mapOf(
            "connected" to caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            "type" to type,
            "metered" to !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    /** 文件按「路径@修改时间:长度」作键，content:// 原样作键。 */
    fun cacheKey(path: String): String =
        if (path.startsWith("content://")) path else File(path).let { "$path@${it.lastModified()}:${it.length()}" }

    private fun open(path: String): InputStream =
        if (path.startsWith("content://")) {
            val ctx = appContext ?: throw ExportError("ASSET", "引擎还没初始化,读不了相册素材")
            ctx.contentResolver.openInputStream(Uri.parse(path)) ?: throw ExportError("ASSET", "读不了素材:$path")
        } else {
            File(path).inputStream()
        }

    /** 打不开为音视频时按图片探测尺寸（EXIF 方向计入 rotation）；也不是图片则报 ASSET。 */
    fun probeImageSize(path: String, cause: Exception): VideoProbe {
        // inJustDecodeBounds fills only outWidth and outHeight and decodes no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            throw ExportError("ASSET", "素材打不开:${cause.message ?: cause}", e)
        }
        // A non-positive size means the stream is not a decodable image; the error carries the
        // original cause.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ExportError("ASSET", "素材既不是视频也不是图片:${cause.message ?: cause}", cause)
        }
        // The stream is opened a second time for EXIF; any failure, or a flip or transpose
        // orientation, yields 0.
        val rotation = try {
            when (open(path).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
        // Width and height are the stored bounds before rotation, which is reported separately.
        return VideoProbe(
            path, bounds.outWidth.toDouble(), bounds.outHeight.toDouble(), 0, 0.0, false, false, false, "sdr",
            rotation, null, null, null, null, null, hasAigcMarker(path), null,
        )
    }

    /**
     * null means the format does not say, which differs from false.
     */
    fun readFullRange(format: MediaFormat): Boolean? =
        if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
            format.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL
        } else null

    /** MediaMetadataRetriever 的日期（如 20240102T030405.000Z，UTC）换成毫秒；认不出返回 null。 */
    fun parseDate(text: String): Long? {
        // Patterns are tried from most to least specific, with strict parsing. The first pattern
        // that parses decides, and a result at or before the epoch gives null.
        for (pattern in arrayOf("yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss")) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                fmt.isLenient = false
                return fmt.parse(text.trim())?.time?.takeIf { it > 0 }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** 文件头部 256 KiB 内有 AIGC 隐式标识（元数据里的 "AIGC" 字样）。 */
    fun hasAigcMarker(path: String): Boolean = try {
        // Reads until 256 KiB are filled or the stream ends, since one read can return fewer
        // bytes.
        open(path).use { input ->
            val head = ByteArray(256 * 1024)
            var n = 0
            while (n < head.size) {
                val r = input.read(head, n, head.size - n)
                if (r < 0) break
                n += r
            }
            // ISO_8859_1 maps each byte to one char, so the text search is a byte search.
            String(head, 0, n, Charsets.ISO_8859_1).contains("AIGC")
        }
    } catch (e: Exception) {
        // Any failure to open or read counts as no marker.
        false
    }

    /** HDR 静态元数据里的最大母版亮度（cd/m²）；没有时按 1000。 */
    fun readMaxLuminance(format: MediaFormat): Float {
        // Missing static info, or fewer than 25 bytes, falls back to 1000.
        val info = if (format.containsKey(MediaFormat.KEY_HDR_STATIC_INFO)) format.getByteBuffer(MediaFormat.KEY_HDR_STATIC_INFO) else null
        if (info == null || info.remaining() < 25) return 1000f
        // duplicate() leaves the format's own buffer position untouched; the fields are read
        // little-endian.
        val b = info.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Type byte, 8 primaries (16 bytes), then max and min mastering luminance.
        val max = b.getShort(b.position() + 17).toInt() and 0xffff
        // The 16-bit value is read unsigned at 1 + 16 = 17 bytes in; zero also falls back to 1000.
        return if (max > 0) max.toFloat() else 1000f
    }

    /**
     * Both colour readers return 0 when the format lacks the key.
     */
    fun getColorStandard(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) format.getInteger(MediaFormat.KEY_COLOR_STANDARD) else 0

    fun getColorTransfer(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0

    /** 传输特性是否为 HDR（PQ 或 HLG）。 */
    fun isHdrTransfer(transfer: Int): Boolean =
        transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG

    fun createOesTexture(): Int {
        val ids = IntArray(1)
        // The caller owns the returned texture name.
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    /** 按轨道格式建解码器并输出到 [outputSurface]；失败时返回 (null, 异常)。 */
    fun createDecoder(trackFormat: MediaFormat, decoderFormat: MediaFormat, width: Int, height: Int, outputSurface: Surface?): Pair<MediaCodec?, Exception?> {
        var codec: MediaCodec? = null
        return try {
            // Width and height are written into decoderFormat itself, so the caller's format
            // changes.
            decoderFormat.setInteger(MediaFormat.KEY_WIDTH, width)
            decoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height)
            // A missing MIME throws inside the try and is returned like any other failure.
            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(decoderFormat, outputSurface, null, 0)
            codec.start()
            codec to null
        } catch (e: Exception) {
            // A codec created before the failure is released, and any error from that release is
            // ignored.
            try { codec?.release() } catch (_: Exception) {}
            // Exactly one side of the returned pair is non-null.
            null to e
        }
    }

    /** 把格式里的 csd-* 参数集作为 CODEC_CONFIG 重新送进解码器（seek/flush 之后用）。 */
    fun queueCodecConfig(codec: MediaCodec, format: MediaFormat) {
        var i = 0
        // Parameter sets go in order, csd-0, csd-1 and so on, until the first missing index.
        while (format.containsKey("csd-$i")) {
            // duplicate() keeps the format's buffer position intact, so the same sets can be
            // queued again after a later flush.
            val csd = format.getByteBuffer("csd-$i")!!.duplicate()
            // Waits at most 10 000 µs for an input buffer; if none frees up, the remaining sets
            // are not sent.
            val index = codec.dequeueInputBuffer(10_000)
            if (index < 0) return
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            val size = csd.remaining()
            buffer.put(csd)
            codec.queueInputBuffer(index, 0, size, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            i++
        }
    }

    /** 毫秒换成 44.1 kHz 下的帧数：非负整数毫秒精确取整，其余四舍五入。 */
    fun millisToSamples(ms: Double): Long {
        val whole = ms.toLong()
        // Whole non-negative milliseconds use integer math, (ms * 441 + 5) / 10, rounding half up
        // without float error: 1 ms gives 44, 3 ms gives 132, and 5 ms (220.5) gives 221.
        // Fractional or negative values round with floor(x + 0.5).
        return if (ms >= 0.0 && whole.toDouble() == ms) (whole * 441L + 5) / 10 else floor(ms * 44.1 + 0.5).toLong()
    }

    fun roundToLong(x: Double): Long = Math.round(x)

    /**
     * The frames of [startMs, endMs) among the sorted sample times: the first at or after the
     * start (the last one if none), the last before the end (at least the first), the end clamped
     * to [durationMs], and each frame's duration up to the next frame or the end.
     */
    fun findSampleRange(sampleUs: LongArray, startMs: Double, endMs: Double, durationMs: Double?): SampleRange {
        // An empty table throws IllegalArgumentException.
        require(sampleUs.isNotEmpty()) { "no samples" }
        val startUs = (startMs * 1000).toLong()
        var endUs = (endMs * 1000).toLong()
        if (durationMs != null) endUs = minOf(endUs, (durationMs * 1000).toLong())
        // Example: samples at 0, 33333, 66666 and 100000 µs, with start 30 ms and end 70 ms, give
        // startUs 30000, endUs 70000, a = 1 and b = 2.
        var a = sampleUs.indexOfFirst { it >= startUs }
        // A start past the last sample selects the last sample.
        if (a < 0) a = sampleUs.size - 1
        var b = sampleUs.indexOfLast { it < endUs }
        // An end at or before the first chosen sample still yields one frame.
        if (b < a) b = a
        // endUs is at least 1 µs past the last frame, so its duration is never zero; in the
        // example it stays 70000.
        endUs = maxOf(endUs, sampleUs[b] + 1)
        // Durations are the gaps to the next frame, and the last one runs to endUs: 33333 and 3334
        // in the example.
        val durations = LongArray(b - a + 1) { k -> (if (a + k < b) sampleUs[a + k + 1] else endUs) - sampleUs[a + k] }
        // reversedTimesUs turns these into backwards times: the example gives 3334 for sample 1
        // and 0 for sample 2.
        return SampleRange(a, b, endUs, durations)
    }

    /** The range's frames played backwards: frame k starts where the frames after it end, so the last is at 0. */
    fun reversedTimesUs(sampleUs: LongArray, range: SampleRange): LongArray =
        LongArray(range.durations.size) { k -> range.endUs - (sampleUs[range.startIndex + k] + range.durations[k]) }

    /** The encoder's output times as a table: sorted, a repeated time kept once (a key frame if any copy is). */
    fun buildSampleTable(ptsUs: LongArray, keyFlags: BooleanArray): FrameSyncTable {
        // Example: times 0, 33, 33, 66 with key flags true, false, true, false give times 0, 33,
        // 66 and flags true, true, false.
        val sorted = sortSampleTable(ptsUs, keyFlags)
        val times = ArrayList<Long>()
        val keys = ArrayList<Boolean>()
        for (i in sorted.ptsUs.indices) {
            if (times.isNotEmpty() && times.last() == sorted.ptsUs[i]) {
                keys[keys.size - 1] = keys.last() || sorted.keyFlags[i]
            } else {
                times.add(sorted.ptsUs[i]); keys.add(sorted.keyFlags[i])
            }
        }
        return FrameSyncTable(times.toLongArray(), keys.toBooleanArray())
    }

    /** Sorted by time, each key flag staying with its time. */
    fun sortSampleTable(ptsUs: LongArray, keyFlags: BooleanArray): FrameSyncTable {
        // sortedBy is stable, so equal times keep their input order.
        val order = ptsUs.indices.sortedBy { ptsUs[it] }
        return FrameSyncTable(LongArray(order.size) { ptsUs[order[it]] }, BooleanArray(order.size) { keyFlags[order[it]] })
    }

    /** Appends the table after the MP4, then its length and 'GVPX', so [readSampleTable] finds it from the end. */
    fun appendSampleTable(file: File, table: FrameSyncTable) {
        val bytes = table.toBytes()
        // The file opens in append mode, so the MP4 bytes stay unchanged; DataOutputStream writes
        // both ints big-endian.
        java.io.DataOutputStream(java.io.FileOutputStream(file, true)).use {
            it.write(bytes)
            it.writeInt(bytes.size)
            // The marker int is the last four bytes, right after the table length.
            it.writeInt(0x47565058)
        }
    }

    /** The table [appendSampleTable] left at the file's end, or null when there is none. */
    fun readSampleTable(file: File): FrameSyncTable? {
        // Fewer than 20 bytes cannot hold the 12-byte table header plus the 8-byte trailer.
        if (!file.isFile || file.length() < 20) return null
        java.io.RandomAccessFile(file, "r").use { f ->
            f.seek(f.length() - 8)
            val size = f.readInt()
            // The length must be at least the 12-byte header and must fit in front of the trailer.
            if (f.readInt() != 0x47565058 || size < 12 || size > f.length() - 8) return null
            f.seek(f.length() - 8 - size)
            // The table itself starts with the same marker and version 1.
            if (f.readInt() != 0x47565058 || f.readInt() != 1) return null
            val n = f.readInt()
            // Each entry is an 8-byte time and a 1-byte flag, so n entries take 12 + 9n bytes; 100
            // entries make 912.
            if (n <= 0 || 12 + n * 9 != size) return null
            val pts = LongArray(n)
            val keys = BooleanArray(n)
            for (i in 0 until n) { pts[i] = f.readLong(); keys[i] = f.readBoolean() }
            return FrameSyncTable(pts, keys)
        }
    }

    /**
     * The file's QuickTime "mdta" metadata (moov/meta: the keys box, then the ilst items that
     * refer to them by 1-based index): (key, value, type indicator). Empty when there is none.
     */
    fun readMdtaMetadata(path: String): List<Triple<String, ByteArray, Int>> {
        // The whole file is read into memory.
        val data = File(path).readBytes()
        val buf = ByteBuffer.wrap(data)
        fun children(from: Int, to: Int): List<Triple<String, Int, Int>> {
            val boxes = ArrayList<Triple<String, Int, Int>>()
            var pos = from
            while (pos + 8 <= to) {
                // A box size is an unsigned 32-bit big-endian int; ByteBuffer.wrap reads
                // big-endian by default.
                var size = buf.getInt(pos).toLong() and 0xffffffffL
                var header = 8
                // Size 1 means a 64-bit size follows the type, making a 16-byte header; size 0
                // means the box runs to the parent's end.
                if (size == 1L && pos + 16 <= to) { size = buf.getLong(pos + 8); header = 16 }
                if (size == 0L) size = (to - pos).toLong()
                // An impossible size stops the scan, which returns the boxes found so far.
                if (size < header || pos + size > to) break
                // Each child is (type, payload start, end).
                boxes.add(Triple(String(data, pos + 4, 4, Charsets.ISO_8859_1), pos + header, (pos + size).toInt()))
                pos += size.toInt()
            }
            return boxes
        }
        val moov = children(0, data.size).firstOrNull { it.first == "moov" } ?: return emptyList()
        val meta = children(moov.second, moov.third).firstOrNull { it.first == "meta" } ?: return emptyList()
        val inner = children(meta.second, meta.third)
        val keysBox = inner.firstOrNull { it.first == "keys" } ?: return emptyList()
        val ilst = inner.firstOrNull { it.first == "ilst" } ?: return emptyList()
        val keys = ArrayList<String>()
        // The keys payload starts with version/flags and an entry count, skipped together as 8
        // bytes; each entry is a size, a 4-byte namespace and the key name.
        var pos = keysBox.second + 8
        while (pos + 8 <= keysBox.third) {
            val size = buf.getInt(pos)
            if (size < 8 || pos + size > keysBox.third) break
            keys.add(String(data, pos + 8, size - 8, Charsets.UTF_8))
            pos += size
        }
        val out = ArrayList<Triple<String, ByteArray, Int>>()
        for ((type, from, to) in children(ilst.second, ilst.third)) {
            // An ilst item's type is its big-endian, 1-based key index: bytes 0, 0, 0, 2 give
            // keys[1].
            val index = ByteBuffer.wrap(type.toByteArray(Charsets.ISO_8859_1)).int - 1
            val dataBox = children(from, to).firstOrNull { it.first == "data" } ?: continue
            // Items with no data box, an index outside the keys, or fewer than 8 payload bytes are
            // skipped.
            if (index !in keys.indices || dataBox.third - dataBox.second < 8) continue
            // The data payload begins with the 4-byte type indicator and a 4-byte locale; the
            // value is what follows.
            out.add(Triple(keys[index], data.copyOfRange(dataBox.second + 8, dataBox.third), buf.getInt(dataBox.second)))
        }
        return out
    }

    fun decodeBitmap(path: String, options: BitmapFactory.Options): Bitmap? = BitmapFactory.decodeFile(path, options)

    /** A 2D texture holding the bitmap, sampled with [filter] (e.g. GL_LINEAR 9729) and clamped. */
    fun uploadTexture(bitmap: Bitmap, filter: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        // GLUtils.texImage2D takes the pixel format from the bitmap itself.
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return ids[0]
    }

    /** 帧区间：起止样本下标、段末时刻与各帧时长。 */
    class SampleRange(val startIndex: Int, val endIndex: Int, val endUs: Long, val durations: LongArray)
}

/** 沿 cause 链找第一个 [ExportError]。 */
fun findExportError(t: Throwable): ExportError? {
    var cur: Throwable? = t
    val seen = HashSet<Throwable>()
    // The seen set stops a cycle in the cause chain from looping forever.
    while (cur != null && seen.add(cur)) {
        // The outermost ExportError, the one nearest to t, is returned.
        if (cur is ExportError) return cur
        cur = cur.cause
    }
    return null
}
