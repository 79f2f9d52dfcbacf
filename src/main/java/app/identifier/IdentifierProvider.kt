/*
 * Bundles many small interface implementations into one class, and the integer type passed to the
 * constructor picks a few of its behaviors. It also holds static helpers that fetch device
 * identifiers and report device data. getIdentifier chooses one of three lookup paths by type: a
 * reflective application lookup followed by a content-provider query with an expiring cache, a
 * bound service read, or a reflective provider method. The companion holds shared mutable state.
 * getInstance lazily creates the singleton, a HandlerThread and its WorkHandler, and
 * queryIdentifier posts a message to that handler, then waits on lock for up to two seconds before
 * reading queryResult.
 */
package app.identifier

import anim.KeyframeData

import app.dispatch.DispatchTask
import app.push.McsEventListener

import audio.SampleProcessor

import binding.DeviceIdConnection

import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.util.ByteBufferUtil
import com.galmero.gv_native.engine.GlHelper

import decode.DecodeListener

import device.Background

import deviceid.DeviceIdStub

import digest.DigestHolder

import idhelper.OpenIdHelper

import jobs.Releasable

import keyframe.KeyframeSource

import load.ResourceWriter

import mapping.IntMapper

import pool.ObjectFactory

import provider.InstanceProvider

import reflect.IdentifierReflection

import report.ReportResult

import report.PatternMatchResult

import startup.ExecutorWrapper

import text.StringChecks

import time.Clock

import worker.SqlWorker
import worker.WorkHandler
import worker.WorkStore

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.alipay.tscenter.biz.rpc.report.general.DataReportService
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult
import com.bumptech.glide.load.resource.gif.GifDrawable

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors

/**
 * type selects the branch in setRetrieverSource, setExtractorSource, create and getIdentifier, and
 * every other instance method ignores it.
 */
class IdentifierProvider(@JvmField val type: Int) : Releasable, ResourceWriter, InstanceProvider, Clock, IdentifierSource, KeyframeSource, RetrieverSourceSetter, ExtractorSourceSetter, SampleProcessor, Option.CacheKeyUpdater<Any>, ObjectFactory, IntMapper, DecodeListener {

    /**
     * The listener and manager arguments are unused, and type is fixed at 24, which takes the
     * default branch in every type switch.
     */
    constructor(listener: McsEventListener, manager: FragmentManager) : this(24)

    override fun release() {
    }

    /**
     * Leaves the digest untouched, so this option adds no bytes to a cache key.
     */
    override fun update(bytes: ByteArray, value: Any, digest: MessageDigest) {

    }

    override fun isEmpty(): Boolean =true

    override fun getDefaultFloat(): Float {
        return 0f
    }

    /**
     * Type 14 expects input to be a ByteBuffer and wraps it in ByteBufferDataSource. Any other
     * type casts input to ParcelFileDescriptor, so a mismatched input throws ClassCastException.
     */
    override fun setRetrieverSource(retriever: MediaMetadataRetriever, input: Any) {
        when (type) {
            14 -> retriever.setDataSource(ByteBufferDataSource(input as ByteBuffer))
            else -> retriever.setDataSource((input as ParcelFileDescriptor).getFileDescriptor())
        }
    }

    /**
     * Uses the same type switch as setRetrieverSource, here for MediaExtractor, and an IOException
     * from setDataSource propagates to the caller.
     */
    @Throws(IOException::class)
    override fun setExtractorSource(extractor: MediaExtractor, input: Any) {
        when (type) {
            14 -> extractor.setDataSource(ByteBufferDataSource(input as ByteBuffer))
            else -> extractor.setDataSource((input as ParcelFileDescriptor).getFileDescriptor())
        }
    }

    override fun copyBuffer(source: ShortBuffer, target: ShortBuffer)
    {
        // Copies all remaining elements of source into target and advances both positions. target
        // needs at least source.remaining() free space, or put throws BufferOverflowException.
        target.put(source)
    }

    override fun create(): Any {
        return when (type) {
            // Type 8 creates a GlHelper, and every other type creates a SHA-256 holder.
            8 -> GlHelper()
            else -> try {
                DigestHolder(MessageDigest.getInstance("SHA-256"))
            } catch (e: NoSuchAlgorithmException) {
                // Every Java platform must provide SHA-256, so this only turns the checked
                // exception into an unchecked one.
                throw RuntimeException(e)
            }
        }
    }

    override fun writeGif(data: Any, file: File, options: Options): Boolean
    {
        // Assumes data is a Glide Resource holding a GifDrawable; anything else throws
        // ClassCastException rather than returning false.
        val gifDrawable = (data as Resource<*>).get() as GifDrawable
        var encoded: Boolean
        try {
            // Writes the drawable's encoded bytes unchanged, matching the SOURCE strategy. The
            // read-only duplicate has its own position, so writing the file does not move the
            // drawable's buffer position.
            ByteBufferUtil.toFile(gifDrawable.buffer.asReadOnlyBuffer(), file)
            encoded = true
        } catch (e: IOException) {
            // The warning is logged only when the GifEncoder tag is loggable at WARN, and false is
            // returned either way.
            if (Log.isLoggable("GifEncoder", Log.WARN)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
            encoded = false
        }
        return encoded
    }

    override fun setThreshold(f: Float): Boolean {
        throw IllegalStateException("not implemented")
    }

    override fun getStats(): KeyframeData {
        throw IllegalStateException("not implemented")
    }

    override fun isWithinRange(f: Float): Boolean {
        return false
    }

    override fun get(): Any {
        // Each call returns a fresh wrapper around a new single-thread executor, so the caller
        // owns its lifecycle.
        return ExecutorWrapper(Executors.newSingleThreadExecutor())
    }

    override fun getEncodeStrategy(options: Options): EncodeStrategy {
        return EncodeStrategy.SOURCE
    }

    override fun getScale(): Float
    {
        return 1f
    }

    override fun identity(value: Int): Int {
        return value
    }

    override fun now(): Long {
        // This is wall-clock time in milliseconds, so it can jump if the system clock changes,
        // unlike the SystemClock.uptimeMillis used in queryIdentifier.
        return System.currentTimeMillis()
    }

    override fun onBitmapDecoded(store: BitmapPool, bitmap: Bitmap) {

    }

    /**
     * The result comes from exactly one branch chosen by type, and id stays null whenever that
     * branch yields nothing.
     */
    override fun getIdentifier(context: Context?): String? {
        var id: String? = null
        when (type) {
            19 -> {
                if (context != null)
                {
                    var currentApplication: Context?
                    try {
                        // Resolve ActivityThread.currentApplication() once via reflection
                        if (CurrentApplication.method == null) {
                            val activityThreadClass = Class.forName("android.app.ActivityThread")
                            CurrentApplication.method = activityThreadClass.getMethod("currentApplication")
                            CurrentApplication.method.isAccessible = true
                        }
                        // invoke(null) works because currentApplication is static, and the cached
                        // Method is reused across calls and instances.
                        currentApplication = CurrentApplication.method.invoke(null) as Context?
                    } catch (e: Exception) {
                        Log.e("OpenIdHelper", "ActivityThread:currentApplication --> $e")
                        currentApplication = null
                    }
                    // Both checks must pass before the cache or the provider is consulted;
                    // otherwise id stays null.
                    if (currentApplication != null && OpenIdHelper.getInstance().isSupported(currentApplication, false)) {
                        val helper = OpenIdHelper.getInstance()
                        val appContext = context.applicationContext

                        val cache = helper.cache
                        // A cached value is served while its expiry, in epoch milliseconds, is
                        // still ahead of now. For example, an expiry 1000 ms in the future returns
                        // cache.value with no query.
                        if (cache.expiry > System.currentTimeMillis()) {
                            id = cache.value
                        } else if (helper.isSupported(appContext, true))
                        {
                            // Query the identifier from the system content provider
                            val openIdUri: Uri = Uri.parse("content://com.meizu.flyme.openidsdk/")
                            var cursor: Cursor? = null
                            try {
                                // The cached queryArg is the only selection argument, and
                                // projection, selection and sort order are all null.
                                cursor = appContext.contentResolver.query(openIdUri, null, null, arrayOf(cache.queryArg as String?), null)
                                if (cursor != null) {
                                    val result = OpenIdHelper.parseResult(cursor)
                                    id = result.value
                                    // The cache is overwritten with the parsed result before its
                                    // code is checked, so even a result with a code other than
                                    // 1000 is served until its expiry.
                                    cache.value = id
                                    cache.expiry = result.expiry
                                    // For any other code, the support state is reset and the check
                                    // is run again, first with false and, if that fails, with
                                    // true.
                                    if (result.code != 1000) {
                                        helper.resetSupport(appContext)
                                        if (!helper.isSupported(appContext, false)) {
                                            helper.isSupported(appContext, true)
                                        }
                                    }
                                } else {
                                    // When there is no cursor, the check with true runs only if
                                    // the check with false still passes, and id stays null.
                                    if (helper.isSupported(appContext, false)) {
                                        helper.isSupported(appContext, true)
                                    }
                                }
                            } catch (ignored: Exception) {
                            } finally {
                                // The cursor is closed on every path. A swallowed exception leaves
                                // id at whatever was last assigned.
                                cursor?.close()
                            }
                        }
                    }
                }
                return id
            }
            20 -> {
                // The id is read through the binder that connection.awaitBinder returns. If
                // bindService returns false, nothing is unbound and null is returned.
                val connection = DeviceIdConnection()
                val intent = Intent()
                intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService")

                // Unlike the other branches, a null context throws here instead of returning null.
                if (context!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        // Any exception leaves id null, and the finally block always unbinds
                        // after a successful bind.
                        id = DeviceIdStub.asInterface(connection.awaitBinder()).getId()
                    } catch (ignored: Exception) {
                    }
                    finally {
                        context.unbindService(connection)
                    }
                }
                return id
            }
            else -> {
                // IdentifierReflection must already have resolved both the provider class and the
                // instance. A missing provider or oaidMethod returns null without logging.
                if (context != null && IdentifierReflection.providerClass != null && IdentifierReflection.provider != null)
                {
                    // Copying the field into a local means the null check and the invoke use the
                    // same value.
                    val provider = IdentifierReflection.provider
                    if (provider != null) {
                        val method = IdentifierReflection.oaidMethod
                        if (method != null) {
                            try {
                                val result = method.invoke(provider, context)
                                if (result != null) {
                                    // A non-String result throws ClassCastException, which the
                                    // catch below logs, and id stays null.
                                    id = result as String
                                }
                            } catch (exception: Exception) {
                                Log.e("IdentifierManager", "invoke exception!", exception)
                            }
                        }
                    }
                }
                return id
            }
        }
    }

    @Throws(InterruptedException::class)
    fun reportDeviceData(data: Background): ReportResult? {
        val request = DataReportRequest()
        request.os = data.os as String?
        request.rpcVersion = data.rpcVersion as String?
        request.bizType = "1"
        // bizData is attached to the request before it is filled, so the later puts through
        // request.bizData land in the same map.
        val bizData = HashMap<String, String?>()
        request.bizData = bizData
        bizData.put("apdid", data.apdid as String?)
        request.bizData.put("apdidToken", data.apdidToken as String?)
        request.bizData.put("umidToken", data.umidToken as String?)
        request.bizData.put("dynamicKey", data.dynamicKey as String?)
        @Suppress("UNCHECKED_CAST")
        request.deviceData = data.deviceData as Map<String, String>?
        val client = reportClient!!

        // reportClient must be set beforehand, or the !! above throws. With no service, nothing is
        // sent and lastResult is not cleared, so whatever it already holds is used.
        if (client.service as DataReportService? != null) {
            // Clearing lastResult before the thread starts keeps the poll below from ending on an
            // earlier value.
            PatternMatchResult.lastResult = null
            // The report runs on a separate plain thread, and this thread only watches the shared
            // result.
            Thread(DispatchTask(client, request, 5, false)).start()
            // Poll for the asynchronous report result
            var remaining = 300000
            // Polls every 50 ms while remaining is at least 0. Starting from 300000, that is up to
            // 6001 sleeps, about 300 seconds, and an interrupt during a sleep propagates as
            // InterruptedException.
            while (PatternMatchResult.lastResult == null && remaining >= 0) {
                Thread.sleep(50L)
                remaining -= 50
            }
        }
        val dataReportResult: DataReportResult? = PatternMatchResult.lastResult

        val result = ReportResult()
        result.success = false
        result.resultCode = ""
        result.apseDegrade = ""
        // A missing result returns null rather than the default-filled ReportResult.
        if (dataReportResult == null)
        {
            return null
        }
        result.success = dataReportResult.success
        result.resultCode = dataReportResult.resultCode
        val map = dataReportResult.resultData
        // Without resultData, only success and resultCode are copied, and apseDegrade stays empty.
        if (map != null)
        {
            result.apdid = map.get("apdid")
            result.apdidToken = map.get("apdidToken")
            result.dynamicKey = map.get("dynamicKey")
            result.timeInterval = map.get("timeInterval")
            result.webrtcUrl = map.get("webrtcUrl")
            result.extraInfo = ""
            val value = map.get("drmSwitch")
            // drmSwitch is split by character position. For the value "ab", drmSwitchFirst becomes
            // "a", while drmSwitchThird needs at least three characters.
            if (StringChecks.hasText(value)) {
                if (value!!.length > 0) {
                    result.drmSwitchFirst = "" + value[0]
                }
                if (value.length >= 3) {
                    result.drmSwitchThird = "" + value[2]
                }
            }
            // containsKey is used so that a key present with a null value still replaces the empty
            // default with null.
            if (map.containsKey("apse_degrade")) {
                result.apseDegrade = map.get("apse_degrade")
            }
        }
        return result
    }

    /**
     * Process-wide state shared by all instances. Only instance and sqlWorker are volatile.
     */
    companion object {
        @JvmField
        var appContext: Context? = null
        @JvmField
        var sSupported: Boolean = false
        @JvmField
        var workStore: WorkStore? = null
        @JvmField
        var workThread: HandlerThread? = null
        @JvmField
        var workHandler: WorkHandler? = null
        @JvmField
        var queryResult: String? = null
        @JvmField
        var oaid: String? = null
        @Volatile
        @JvmField
        var instance: IdentifierProvider? = null
        @Volatile
        @JvmField
        var sqlWorker: SqlWorker? = null
        @JvmField
        var defaultProvider: IdentifierProvider? = null
        @JvmField
        var reportClient: PatternMatchResult? = null
        /**
         * Monitor for the wait in queryIdentifier; only a notify on this same object can wake that
         * wait before its timeout.
         */
        @JvmField
        val lock = Object()

        /**
         * Reads the system property by calling SystemProperties.get through reflection, with
         * "unknown" as the default. Only the exact string "1" sets sSupported to true, so the
         * default or any failure, which yields "0", leaves it false.
         */
        @JvmStatic
        fun detectSupport() {
            val result: String? = try {
                try {
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    systemProperties.getMethod("get", String::class.java, String::class.java)
                        .invoke(systemProperties, "persist.sys.identifierid.supported", "unknown") as String?
                } catch (e: Exception) {
                    e.printStackTrace()
                    "0"
                }
            } catch (ignore: Throwable) {
                "0"
            }
            sSupported = "1".equals(result)
        }

        /**
         * Must run after getInstance has created workHandler, or the !! throws. The caller blocks
         * for up to 2000 ms but releases lock while it waits.
         */
        @JvmStatic
        fun queryIdentifier(type: Int) {
            synchronized(lock) {
                val message = workHandler!!.obtainMessage()
                message.what = 11
                val data = Bundle()
                data.putInt("type", type)
                // Types 1 and 2 carry an explicit null appid entry in the bundle.
                if (type == 1 || type == 2) {
                    data.putString("appid", null)
                }
                message.data = data
                workHandler!!.sendMessage(message)
                val uptimeMillis = SystemClock.uptimeMillis()
                // Wait for the worker thread to deliver the result
                try {
                    // wait releases lock so another thread can enter synchronized(lock) and
                    // notify. It can also return on timeout or spuriously.
                    lock.wait(2000L)
                } catch (exception: InterruptedException) {
                    exception.printStackTrace()
                }
                // Elapsed uptime decides the outcome. A wake at 1500 ms is handled, while 2000 ms
                // or more is logged as a timeout and queryResult is left as it is.
                if (SystemClock.uptimeMillis() - uptimeMillis < 2000L) {
                    when (type) {
                        // Only type 0 keeps the value, copying it into oaid. Types 1, 2 and 4 just
                        // clear queryResult, with 1 and 2 logging when it was empty, and other
                        // types leave it untouched.
                        0 -> {
                            oaid = queryResult
                            queryResult = null
                        }
                        1 -> if (queryResult != null) {
                            queryResult = null
                        } else {
                            Log.e("VMS_IDLG_SDK_Client", "get vaid failed")
                        }
                        2 -> {
                            if (queryResult != null) {
                                queryResult = null
                            } else {
                                Log.e("VMS_IDLG_SDK_Client", "get aaid failed")
                            }
                            queryResult = null
                        }
                        4 -> queryResult = null
                    }
                } else {
                    Log.d("VMS_IDLG_SDK_Client", "query timeout")
                }
            }
        }

        /**
         * Returns the shared instance and starts the worker thread on first use.
         */
        @JvmStatic
        fun getInstance(context: Context): IdentifierProvider? {
            // The unlocked null check skips locking once instance is set, and volatile makes the
            // new instance visible to other threads.
            if (instance == null) {
                synchronized(IdentifierProvider::class.java) {
                    // appContext is refreshed on every locked pass, even if another thread already
                    // created instance.
                    appContext = context.applicationContext
                    // Checked again under the lock: another thread may have made it meanwhile.
                    if (instance == null) instance = IdentifierProvider(0)
                }
            }

            // Runs on every call until the worker exists, whether or not this call created
            // instance.
            if (sqlWorker == null) {
                synchronized(IdentifierProvider::class.java) {
                    appContext = context.applicationContext
                    // The worker thread, its handler and the worker are created together while
                    // sqlWorker is null, checked again under the lock. detectSupport then refreshes
                    // sSupported.
                    if (sqlWorker != null) return instance
                    workThread = HandlerThread("SqlWorkThread")
                    workThread!!.start()
                    // getLooper blocks until the started thread has prepared its looper, so the
                    // handler never gets a null looper.
                    val looper = workThread!!.looper
                    workHandler = WorkHandler(looper)
                    val worker = SqlWorker()
                    worker.context = appContext
                    // sqlWorker is assigned after workHandler, so a thread that sees a non-null
                    // volatile sqlWorker also sees the handler.
                    sqlWorker = worker
                    detectSupport()
                }
            }
            return instance
        }

        /**
         * Returns the _data column of the first matching row, or null when there is no cursor or
         * no row. getColumnIndexOrThrow throws IllegalArgumentException if the column is absent,
         * and the cursor is closed in every case.
         */
        @JvmStatic
        fun getDataPath(uri: Uri, selection: String?, selectionArgs: Array<String>?, context: Context): String? {
            val projection = arrayOf("_data")
            var cursor: Cursor? = null
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
                return if (cursor != null && cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                } else null
            } finally {
                cursor?.close()
            }
        }
    }
}
