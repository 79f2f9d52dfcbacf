/*
 * Holds one animation key: a time, a value and an ease name.
 */
package com.galmero.gv_native.engine

data class EaseKey(@JvmField val time: Double, @JvmField val value: Double, @JvmField val ease: String) {
    override fun toString(): String = "GvKey(t=$time, v=$value, ease=$ease)"
}
