/*
 * Describes a time window by a version and start and end offsets.
 */
package push

/** A schedule window: its version and start / end offsets in ms. */
interface IntervalProvider {
    val version: Int
    val startTime: Long
    val endTime: Long
}
