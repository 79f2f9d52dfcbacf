/*
 * Pairs a transition type with a duration, printed as dur.
 */
package com.galmero.gv_native.engine

data class TransitionSpec(val type: String, val duration: Int) {
    override fun toString(): String = "GvTransitionSpec(type=$type, dur=$duration)"
}
