/*
 * Implements five unrelated interfaces in one class, and the constructor argument kind picks the
 * behaviour. The interval properties return a kind-dependent figure, getInstance chooses a crypto
 * factory, and isTextOrNull tests for text. Every listener and permission callback does nothing.
 * The companion fetchBucket keeps no state: it appends client details to a URL, downloads it
 * through HttpFetcher, and records the timing or the failure in HostStats under a host:port key
 * before it returns or rethrows.
 */
package bucket.fetch

import android.net.Uri
import android.os.Build
import com.xiaomi.push.service.T_2
import engine.EngineFactory
import filter.ValuePredicate
import log.PushLog
import permission.PermissionCallback
import push.ConnectionListener
import push.HostStats
import push.HttpFetcher
import push.IntervalProvider
import push.OsInfo
import push.PushEnvironment
import push.PushEvent
import push.UrlText
import java.io.IOException
import java.net.URL
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Provider
import java.util.ArrayList
import javax.crypto.KeyAgreement

class ConfigHandler(val kind: Int) : IntervalProvider, ConnectionListener, PermissionCallback, EngineFactory, ValuePredicate {

    override val version: Int
        get() = 2

    /**
     * endTime and startTime return the same figure for a given kind: 3_540_000 when kind is 10,
     * and 180_000 for every other kind.
     */
    override val endTime: Long
        get() = when (kind) {
            10 -> 3_540_000L
            else -> 180_000L
        }

    override val startTime: Long
        get() = when (kind) {
            10 -> 3_540_000L
            else -> 180_000L
        }

    /**
     * Both branches run the same test, so the result does not depend on kind: true for any String
     * or for null, false otherwise.
     */
    override fun isTextOrNull(value: Any?): Boolean = when (kind) {
        16 -> value is String || value == null
        else -> value is String || value == null
    }

    /**
     * kind 12 yields a KeyAgreement, 13 a KeyPairGenerator, and any other kind a MessageDigest. A
     * null provider uses the default provider lookup, and an unsupported algorithm throws
     * NoSuchAlgorithmException from the factory.
     */
    override fun getInstance(algorithm: String, provider: Provider?): Any = when (kind) {
        12 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
        13 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
        else -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
    }

    /**
     * This and the listener and permission callbacks below have empty bodies, so calls to them
     * have no effect for any kind.
     */
    override fun onProgress(progress: Int) {}

    override fun onMessage(message: String) {}

    override fun onEvent(event: PushEvent) {}

    override fun onReady() {}

    override fun onStart() {}

    override fun onRelease() {}

    override fun onStop() {}

    override fun onDismiss() {}

    override fun onPermissionsNeeded(needPermissions: ArrayList<String>) {}

    override fun onPermissionsResult(
        deniedPermissions: ArrayList<String>,
        grantedPermissions: ArrayList<String>,
        needPermissions: ArrayList<String>,
    ) {}

    companion object {
        @JvmStatic
        fun fetchBucket(domain: String): String? {
            // appendQueryParameter percent-encodes each value and adds it after any query the
            // domain string already carries.
            val httpUri = Uri.parse(domain).buildUpon().apply {
                appendQueryParameter("sdkver", T_2.P().toString())
                appendQueryParameter("osver", Build.VERSION.SDK_INT.toString())
                appendQueryParameter("os", UrlText.encode(OsInfo.describe()))
                appendQueryParameter("mi", PushEnvironment.miVersion().toString())
            }.toString()

            PushLog.write("fetch bucket from : $httpUri")
            // The URL is built outside the try, so a malformed address throws before any HostStats
            // entry is written.
            val url = URL(httpUri)
            // URL reports -1 when the address names no port, so the stats key falls back to 80;
            // for example, host h with no port is recorded as h:80.
            val port = if (url.port == -1) 80 else url.port
        
            return try {
                val start = System.currentTimeMillis()
                val result: String? = HttpFetcher.fetch(PushEnvironment.appContext, url)
                val time = (System.currentTimeMillis() - start).toInt()
            
                HostStats.record("${url.host}:$port", time, null)
                result
            } catch (io: IOException) {
                HostStats.record("${url.host}:$port", -1, io)
                throw io
            }
        }
    }
}
