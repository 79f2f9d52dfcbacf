/*
 * Holds a context for the identifier worker, unset until assigned.
 */
package worker

import android.content.Context

/** Holds the context of the identifier query worker. */
class SqlWorker {
    @JvmField
    var context: Context? = null
}
