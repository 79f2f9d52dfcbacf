/*
 * Records microphone audio for one session. start checks the permission, opens a 16-bit
 * AudioRecord and launches a thread that appends a copy of each read to an in-memory list, counts
 * frames and notes when the first data arrived. finish and cancel both clear the volatile flag,
 * wait up to two seconds for the thread, then stop and release the recorder. finish then converts
 * the PCM to floats, encodes it into the target file and returns duration and first-frame timing.
 * cancel drops the data and deletes the file instead.
 */
package com.galmero.gv_native

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.galmero.gv_native.engine.AudioEncoder
import com.galmero.gv_native.engine.ExportError
import java.io.File

/**
 * 一次录音会话：开一条后台采集线程，PCM 攒在内存里；[finish] 时一次用 [AudioEncoder] 编码写进 [path]。
 */
class AudioRecorder(
    private val context: Context,
    val name: String,
    /** 暂存的目标文件；[finish] 编码后写进去，[cancel] 时删掉。 */
    val path: String,
    val sampleRate: Int,
    val channelCount: Int,
    val bitRate: Int,
    private val listener: RecorderListener,
    private val clock: RecordClock?,
) {
    /**
     * Volatile so the capture thread sees the stop written by finish or cancel from another
     * thread.
     */
    @Volatile private var recording = false
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Filled by the capture thread with one trimmed copy per successful read; finish flattens the
     * copies in order.
     */
    private val chunks = ArrayList<ShortArray>()
    private var totalFrames = 0L
    /** 第一帧 PCM 到达瞬间（System.nanoTime，单位纳秒）。0 = 还没收到。 */
    @Volatile private var firstFrameNanos = 0L
    /** 第一帧到达那一刻 [clock] 报的播放时刻（毫秒）；取不到时是 null。 */
    @Volatile private var playerMsAtFirst: Double? = null
    /**
     * Set by the capture thread on a failed read, then rethrown by finish as an UNKNOWN
     * ExportError.
     */
    private var error: Throwable? = null

    /** 开始采集。没有录音权限时抛 PERMISSION。 */
    fun start(): Map<String, Any?> {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw ExportError("PERMISSION", "没有麦克风权限", null)
        }
        // Any channel count other than 2 records mono.
        val channelMask = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns zero or a negative error code when this rate and format cannot
        // be recorded.
        if (minBuf <= 0) throw ExportError("UNSUPPORTED", "这台手机录不了 ${sampleRate}Hz", null)
        val rec = try {
            // The buffer is at least 200 ms of 16-bit audio, sampleRate * channelCount * 2 / 5
            // bytes. For example, 44100 Hz mono gives 17640 bytes, which is used when it is larger
            // than the minimum.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, sampleRate * channelCount * 2 / 5),
            )
        } catch (e: SecurityException) {
            throw ExportError("PERMISSION", "没有麦克风权限", e)
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            // Released before throwing so a recorder that failed to initialise does not keep its
            // native resources.
            rec.release()
            throw ExportError("RESOURCE", "麦克风被占用了", null)
        }
        record = rec
        // Set before the thread starts so its loop runs from the first check.
        recording = true
        rec.startRecording()
        val t = Thread({
            // One read fills up to 1024 frames of interleaved samples.
            val buf = ShortArray(1024 * channelCount)
            while (recording) {
                val n = rec.read(buf, 0, buf.size)
                // 第一帧到达时记下时刻，以及同一刻 clock 报的播放时刻。
                if (firstFrameNanos == 0L && n > 0) {
                    firstFrameNanos = System.nanoTime()
                    playerMsAtFirst = clock?.sourceTimeNow()
                }
                if (n > 0) {
                    // copyOf(n) is needed because buf is overwritten by the next read.
                    chunks.add(buf.copyOf(n))
                    // Counts frames, not samples: a stereo read of 2048 samples adds 1024.
                    totalFrames += n / channelCount
                } else if (n < 0) {
                    // A negative read count is an AudioRecord error code; it ends the loop.
                    error = RuntimeException("录音读数失败($n)")
                    break
                }
            }
        }, "gv-recorder")
        thread = t
        t.start()
        // 是否连着耳机。
        val audioManager = context.getSystemService(android.media.AudioManager::class.java)
        // false when there is no AudioManager or no output matches the listed headphone types.
        val headphones = audioManager?.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
            ?.any {
                it.type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == android.media.AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    it.type == android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER
            } ?: false
        return mapOf("headphones" to headphones)
    }

    /** 停采 → 编码 → 写进暂存文件。阻塞。 */
    fun finish(): Map<String, Any?> {
        recording = false
        thread?.join(2_000)
        try {
            // stop can throw on a recorder in the wrong state; ignoring it lets release still run.
            record?.stop()
        } catch (_: Exception) {
        }
        record?.release()
        record = null
        // The thread's error surfaces only after the recorder is released.
        error?.let { throw ExportError("UNKNOWN", "录音出错:${it.message}", it) }

        val total = chunks.sumOf { it.size }
        val pcm = FloatArray(total)
        var off = 0
        // Dividing by 32768 maps 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384
        // becomes 0.5.
        for (c in chunks) for (s in c) pcm[off++] = s / 32768f
        chunks.clear()
        AudioEncoder.encodeToFile(File(path), pcm, sampleRate, channelCount, bitRate, null)
        // Duration comes from the frame count; 88200 frames at 44100 Hz give 2000 ms.
        val ms = (totalFrames * 1000.0 / sampleRate).toLong()
        // 第一帧时刻从 System.nanoTime 时基换到 elapsedRealtime 时基（毫秒）；还没收到帧时为 null。
        val firstHostMs = if (firstFrameNanos > 0)
            // For example, firstFrameNanos of 5e9 with a clock offset of 1e9 ns gives 6000.0.
            firstFrameNanos / 1e6 + (android.os.SystemClock.elapsedRealtimeNanos() - System.nanoTime()) / 1e6
            else null
        return mapOf("path" to path, "ms" to ms, "firstHostMs" to firstHostMs, "playerMsAtFirst" to playerMsAtFirst)
    }

    /** 不要了：停采、丢掉暂存文件。 */
    fun cancel() {
        recording = false
        thread?.join(2_000)
        try { record?.stop() } catch (_: Exception) {}
        record?.release()
        record = null
        chunks.clear()
        // Removes the target file in case a previous finish already wrote to it.
        File(path).delete()
    }
}
