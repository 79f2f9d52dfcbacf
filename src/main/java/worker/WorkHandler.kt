/*
 * Runs identifier lookups on its looper's thread: each message 11 is turned into a content URI
 * path, queried once, and the answer handed to the waiting thread through a shared lock.
 */
package worker

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.identifier.IdentifierProvider

/**
 * The identifier query worker: for a message 11 it reads the vendor id provider (type 0 OAID,
 * 1 VAID, 2 AAID, 4 OAID status), leaves the value in IdentifierProvider.queryResult and wakes
 * the waiting caller.
 */
class WorkHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what != 11) return
        val type = msg.data.getInt("type")
        val path = when (type) {
            0 -> "OAID"
            1 -> "VAID_" + msg.data.getString("appid")
            2 -> "AAID_" + msg.data.getString("appid")
            4 -> "OAIDSTATUS"
            else -> null
        }
        // An unknown type skips the query but still stores null and notifies, so the waiter is
        // woken either way.
        val value = path?.let { query(it) }
        synchronized(IdentifierProvider.lock) {
            IdentifierProvider.queryResult = value
            // The result is stored under the lock before notify, so the woken thread sees it;
            // notify wakes just one waiter.
            IdentifierProvider.lock.notify()
        }
    }

    private fun query(path: String): String? = try {
        val context = IdentifierProvider.appContext ?: return null
        context.contentResolver.query(Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/$path"), null, null, null, null)?.use {
            // Only the first row's value column is read; no context, no row or any failure gives
            // null, and use closes the cursor.
            if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("value")) else null
        }
    } catch (e: Exception) {
        null
    }
}
