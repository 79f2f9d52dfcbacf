/*
 * Reads widget settings from shared preferences: the auth token comes from an encrypted store when
 * it can be opened and holds a non-blank value, otherwise from the plain store, and the API base
 * URL comes only from the plain store. The encrypted store is opened once and cached, and one
 * failed attempt disables it for the rest of the process.
 */
package app.widget

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 读取 widget 需要的配置。
 * token 优先从加密 prefs 读取，加密 prefs 不可用或为空时回退明文 prefs。
 */
internal object WidgetPrefs {
    /**
     * Double-checked cache: it is read without locking and written only inside synchronized(this).
     */
    @Volatile private var securePrefs: SharedPreferences? = null
    @Volatile private var encryptionFailed = false

    /** 懒加载加密 prefs；初始化失败后不再尝试，返回 null。 */
    internal fun getSecurePrefs(context: Context): SharedPreferences? {
        // The fast path skips the lock once the store is opened or has failed, and the lock makes
        // concurrent first calls create the store only once.
        securePrefs?.let { return it }
        if (encryptionFailed) return null
        return synchronized(this) {
            securePrefs ?: run {
                try {
                    val appContext = context.applicationContext
                    val masterKey = MasterKey.Builder(appContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        appContext,
                        "cattery_widgets_secure",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    ).also { securePrefs = it }
                } catch (e: Throwable) {
                    // 任何异常都归为初始化失败，之后 token 走明文 prefs。
                    Log.w("CatteryWidget", "EncryptedSharedPreferences 初始化失败，token 回退明文 prefs: ${e.message}")
                    // This flag stays set for the process lifetime, so later calls return null
                    // without retrying key creation.
                    encryptionFailed = true
                    null
                }
            }
        }
    }

    /**
     * 读取 auth token：先查加密 prefs，空白则回退明文 prefs；都没有返回 null。
     */
    internal fun getAuthToken(context: Context): String? {
        // A blank encrypted value such as "  " counts as absent and falls through to the plain
        // store.
        getSecurePrefs(context)
            ?.getString("auth_token", null)
            ?.takeUnless(String::isBlank)
            ?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
        return prefs.getString("auth_token", null)?.takeUnless(String::isBlank)
    }

    /**
     * 读取后端 API base URL，空白返回 null。
     */
    @JvmStatic
    internal fun getApiBaseUrl(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences("cattery_widgets", Context.MODE_PRIVATE)
        return prefs.getString("api_base_url", null)?.takeUnless(String::isBlank)
    }
}
