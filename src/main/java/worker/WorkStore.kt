/*
 * Maps identifier types to the values read for them.
 */
package worker

/** Identifiers the query worker has read, by type. */
class WorkStore {
    @JvmField
    val values = HashMap<Int, String?>()
}
