/*
 * Holds one transition's type string and duration, printed under the name GvAnimPart.
 */
package com.galmero.gv_native.engine

data class AnimPart(
    val type: String,
    val dur: Int,
) {
    override fun toString(): String = "GvAnimPart(type=$type, dur=$dur)"
}
