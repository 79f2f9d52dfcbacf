/*
 * A process-wide singleton built eagerly; it caches in a nullable Boolean whether a content
 * provider with the authority resolves, and parses the provider's cursor into a Result. Both
 * support methods synchronize on the instance, so checking and writing supported happen
 * atomically. parseResult is static and keeps no state.
 */
package idhelper

import android.content.Context
import android.database.Cursor
import idcache.OpenIdCache

/** The Flyme open id provider: whether the device has it, the cached id, and reading a result row. */
class OpenIdHelper private constructor() {
    class Result(@JvmField val value: String?, @JvmField val expiry: Long, @JvmField val code: Int)

    @JvmField
    val cache = OpenIdCache("oaid")
    private var supported: Boolean? = null

    /** Looked up once, or again when forced. */
    @Synchronized
    fun isSupported(context: Context, force: Boolean): Boolean {
        if (supported == null || force) {
            supported = context.packageManager.resolveContentProvider(AUTHORITY, 0) != null
        }
        // After the branch, supported is never null, so the assertion cannot throw.
        return supported!!
    }

    @Synchronized
    fun resetSupport(context: Context) {
        supported = null
    }

    companion object {
        const val AUTHORITY = "com.meizu.flyme.openidsdk"
        private val INSTANCE = OpenIdHelper()

        @JvmStatic
        fun getInstance() = INSTANCE

        /** The first row's value, expired (ms) and code columns; code 1000 is success. */
        @JvmStatic
        fun parseResult(cursor: Cursor): Result {
            // An empty cursor gives Result(null, 0, 0); code 0 is not the success code.
            if (!cursor.moveToFirst()) return Result(null, 0L, 0)
            // getColumnIndex returns -1 for an absent column, so a missing column yields null or 0
            // rather than throwing.
            val value = cursor.getColumnIndex("value").let { if (it >= 0) cursor.getString(it) else null }
            val expiry = cursor.getColumnIndex("expired").let { if (it >= 0) cursor.getLong(it) else 0L }
            val code = cursor.getColumnIndex("code").let { if (it >= 0) cursor.getInt(it) else 0 }
            return Result(value, expiry, code)
        }
    }
}
