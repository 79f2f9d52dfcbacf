/*
 * Single-method contract for objects that free held resources on request.
 */
package jobs

interface Releasable {
    fun release()
}
