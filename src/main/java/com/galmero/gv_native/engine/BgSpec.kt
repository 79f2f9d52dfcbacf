/*
 * Holds a background blur amount and an optional three-float color; DEFAULT is blur 2 with no
 * color.
 */
package com.galmero.gv_native.engine

// bg 全画面背景规约
data class BgSpec(val blur: Int, val color: Triple<Float, Float, Float>?) {
    override fun toString() = "GvBgSpec(blur=$blur, color=$color)"

    companion object { val DEFAULT = BgSpec(2, null) }
}
