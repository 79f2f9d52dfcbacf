package com.galmero.gv_native.engine

data class Placement(
    val rect: Rect2,
    val blurRect: Rect2?,
) {
    /**
     * Log text uses the GvPlacement label, not the class name.
     */
    override fun toString(): String = "GvPlacement(rect=$rect, blurRect=$blurRect)"
}
