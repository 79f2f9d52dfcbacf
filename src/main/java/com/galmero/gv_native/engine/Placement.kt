/*
 * Pairs a relative rectangle with an optional blur rectangle, printed as GvPlacement.
 */
package com.galmero.gv_native.engine

data class Placement(
    val rect: RelativeRect,
    val blurRect: RelativeRect?,
) {
    override fun toString(): String = "GvPlacement(rect=$rect, blurRect=$blurRect)"
}
