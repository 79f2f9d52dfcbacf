/*
 * Per-host fetch tallies kept in one process-wide map; record and get both lock that map, so
 * concurrent fetches never lose a count.
 */
package push

import java.io.IOException

/** Per host ("host:port"): how many fetches succeeded, failed, their total time and the last error. */
object HostStats {
    class Entry {
        var successes = 0
        var failures = 0
        var totalMs = 0L
        var lastError: IOException? = null
    }

    private val entries = HashMap<String, Entry>()

    /** [timeMs] −1 with [error] records a failure. */
    @JvmStatic
    fun record(host: String, timeMs: Int, error: IOException?) = synchronized(entries) {
        val e = entries.getOrPut(host) { Entry() }
        // A call counts as a failure when it has an error or a negative time; with time -1 and no
        // error, lastError becomes null. Example: record("h:80", 120, null) adds 1 success and 120
        // ms.
        if (error != null || timeMs < 0) {
            e.failures++
            e.lastError = error
        } else {
            e.successes++
            e.totalMs += timeMs
        }
    }

    @JvmStatic
    fun get(host: String): Entry? = synchronized(entries) { entries[host] }
}
