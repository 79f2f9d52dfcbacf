package app.export3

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
    var engine: NetworkWatcher? = null

    fun planError(message: String): ExportError = ExportError("PLAN", message)

    fun parsePlan(json: JSONObject): EditPlan = throw UnsupportedOperationException("not yet: export")

    /** 当前网络：是否连通、类型（wifi / cellular / ethernet / other / none）、是否计费。 */
    fun readNetworkState(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?: return mapOf("connected" to false, "type" to "none", "metered" to false)
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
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
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            throw ExportError("ASSET", "素材打不开:${cause.message ?: cause}", e)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ExportError("ASSET", "素材既不是视频也不是图片:${cause.message ?: cause}", cause)
        }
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
        return VideoProbe(
            path, bounds.outWidth.toDouble(), bounds.outHeight.toDouble(), 0, 0.0, false, false, false, "sdr",
            rotation, null, null, null, null, null, hasAigcMarker(path), null,
        )
    }

    fun readFullRange(format: MediaFormat): Boolean? =
        if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
            format.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL
        } else null

    /** MediaMetadataRetriever 的日期（如 20240102T030405.000Z，UTC）换成毫秒；认不出返回 null。 */
    fun parseDate(text: String): Long? {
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
        open(path).use { input ->
            val head = ByteArray(256 * 1024)
            var n = 0
            while (n < head.size) {
                val r = input.read(head, n, head.size - n)
                if (r < 0) break
                n += r
            }
            String(head, 0, n, Charsets.ISO_8859_1).contains("AIGC")
        }
    } catch (e: Exception) {
        false
    }

    /** HDR 静态元数据里的最大母版亮度（cd/m²）；没有时按 1000。 */
    fun readMaxLuminance(format: MediaFormat): Float {
        val info = if (format.containsKey(MediaFormat.KEY_HDR_STATIC_INFO)) format.getByteBuffer(MediaFormat.KEY_HDR_STATIC_INFO) else null
        if (info == null || info.remaining() < 25) return 1000f
        val b = info.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Type byte, 8 primaries (16 bytes), then max and min mastering luminance.
        val max = b.getShort(b.position() + 17).toInt() and 0xffff
        return if (max > 0) max.toFloat() else 1000f
    }

    fun getColorStandard(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) format.getInteger(MediaFormat.KEY_COLOR_STANDARD) else 0

    fun getColorTransfer(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) format.getInteger(MediaFormat.KEY_COLOR_TRANSFER) else 0

    /** 传输特性是否为 HDR（PQ 或 HLG）。 */
    fun isRotated90(transfer: Int): Boolean =
        transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG

    fun createOesTexture(): Int {
        val ids = IntArray(1)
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
            decoderFormat.setInteger(MediaFormat.KEY_WIDTH, width)
            decoderFormat.setInteger(MediaFormat.KEY_HEIGHT, height)
            codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(decoderFormat, outputSurface, null, 0)
            codec.start()
            codec to null
        } catch (e: Exception) {
            try { codec?.release() } catch (_: Exception) {}
            null to e
        }
    }

    /** 把格式里的 csd-* 参数集作为 CODEC_CONFIG 重新送进解码器（seek/flush 之后用）。 */
    fun queueCodecConfig(codec: MediaCodec, format: MediaFormat) {
        var i = 0
        while (format.containsKey("csd-$i")) {
            val csd = format.getByteBuffer("csd-$i")!!.duplicate()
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
    fun secondsToSamples(ms: Double): Long {
        val whole = ms.toLong()
        return if (ms >= 0.0 && whole.toDouble() == ms) (whole * 441L + 5) / 10 else floor(ms * 44.1 + 0.5).toLong()
    }

    fun roundToLong(x: Double): Long = Math.round(x)

    /**
     * The frames of [startMs, endMs) among the sorted sample times: the first at or after the
     * start (the last one if none), the last before the end (at least the first), the end clamped
     * to [durationMs], and each frame's duration up to the next frame or the end.
     */
    fun findSampleRange(sampleUs: LongArray, startMs: Double, endMs: Double, durationMs: Double?): SampleRange {
        require(sampleUs.isNotEmpty()) { "no samples" }
        val startUs = (startMs * 1000).toLong()
        var endUs = (endMs * 1000).toLong()
        if (durationMs != null) endUs = minOf(endUs, (durationMs * 1000).toLong())
        var a = sampleUs.indexOfFirst { it >= startUs }
        if (a < 0) a = sampleUs.size - 1
        var b = sampleUs.indexOfLast { it < endUs }
        if (b < a) b = a
        endUs = maxOf(endUs, sampleUs[b] + 1)
        val durations = LongArray(b - a + 1) { k -> (if (a + k < b) sampleUs[a + k + 1] else endUs) - sampleUs[a + k] }
        return SampleRange(a, b, endUs, durations)
    }

    /** The encoder's output times as a table: sorted, a repeated time kept once (a key frame if any copy is). */
    fun buildSampleTable(ptsUs: LongArray, keyFlags: BooleanArray): FrameSyncTable {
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
        val order = ptsUs.indices.sortedBy { ptsUs[it] }
        return FrameSyncTable(LongArray(order.size) { ptsUs[order[it]] }, BooleanArray(order.size) { keyFlags[order[it]] })
    }

    /** Appends the table after the MP4, then its length and 'GVPX', so [readSampleTable] finds it from the end. */
    fun appendSampleTable(file: File, table: FrameSyncTable) {
        val bytes = table.toBytes()
        java.io.DataOutputStream(java.io.FileOutputStream(file, true)).use {
            it.write(bytes)
            it.writeInt(bytes.size)
            it.writeInt(0x47565058)
        }
    }

    /** The table [appendSampleTable] left at the file's end, or null when there is none. */
    fun readSampleTable(file: File): FrameSyncTable? {
        if (!file.isFile || file.length() < 20) return null
        java.io.RandomAccessFile(file, "r").use { f ->
            f.seek(f.length() - 8)
            val size = f.readInt()
            if (f.readInt() != 0x47565058 || size < 12 || size > f.length() - 8) return null
            f.seek(f.length() - 8 - size)
            if (f.readInt() != 0x47565058 || f.readInt() != 1) return null
            val n = f.readInt()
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
        val data = File(path).readBytes()
        val buf = ByteBuffer.wrap(data)
        fun children(from: Int, to: Int): List<Triple<String, Int, Int>> {
            val boxes = ArrayList<Triple<String, Int, Int>>()
            var pos = from
            while (pos + 8 <= to) {
                var size = buf.getInt(pos).toLong() and 0xffffffffL
                var header = 8
                if (size == 1L && pos + 16 <= to) { size = buf.getLong(pos + 8); header = 16 }
                if (size == 0L) size = (to - pos).toLong()
                if (size < header || pos + size > to) break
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
        var pos = keysBox.second + 8
        while (pos + 8 <= keysBox.third) {
            val size = buf.getInt(pos)
            if (size < 8 || pos + size > keysBox.third) break
            keys.add(String(data, pos + 8, size - 8, Charsets.UTF_8))
            pos += size
        }
        val out = ArrayList<Triple<String, ByteArray, Int>>()
        for ((type, from, to) in children(ilst.second, ilst.third)) {
            val index = ByteBuffer.wrap(type.toByteArray(Charsets.ISO_8859_1)).int - 1
            val dataBox = children(from, to).firstOrNull { it.first == "data" } ?: continue
            if (index !in keys.indices || dataBox.third - dataBox.second < 8) continue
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
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return ids[0]
    }

    /** 帧区间：起止样本下标、段末时刻与各帧时长。 */
    class SampleRange(val startIndex: Int, val endIndex: Int, val endUs: Long, val durations: LongArray)
}

/** 沿 cause 链找第一个 [ExportError]。 */
fun findPlanException(t: Throwable): ExportError? {
    var cur: Throwable? = t
    val seen = HashSet<Throwable>()
    while (cur != null && seen.add(cur)) {
        if (cur is ExportError) return cur
        cur = cur.cause
    }
    return null
}
