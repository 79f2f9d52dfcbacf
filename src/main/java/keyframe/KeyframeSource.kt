/*
 * Contract for an animated value queried by float progress; implementations decide what each query
 * means.
 */
package keyframe

import anim.KeyframeData

/** A value that may change over an animation's progress. */
interface KeyframeSource {
    fun isEmpty(): Boolean

    fun getDefaultFloat(): Float

    fun setThreshold(f: Float): Boolean

    fun getStats(): KeyframeData

    fun isWithinRange(f: Float): Boolean

    fun getScale(): Float
}
