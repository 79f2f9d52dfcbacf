/*
 * Holds a camera-level effect as a type string plus a numeric k.
 */
package com.galmero.gv_native.engine

// cam 相机级序列效果
data class CamSpec(val type: String, val k: Double) {
    override fun toString() = "GvCamSpec(type=$type, k=$k)"
}
