/*
 * Declares a source of the current time as a long.
 */
package time

interface Clock {
    fun now(): Long
}
