/*
 * Bundles a clip's optional entry animation, exit animation and camera effect.
 */
package com.galmero.gv_native.engine

// 段级出入场编译规约（入场、出场、相机效果）
data class ClipAnimSpec(val inAnim: AnimPart?, val outAnim: AnimPart?, val cam: CamSpec?) {
    override fun toString() = "GvClipAnimSpec(inA=$inAnim, outA=$outAnim, cam=$cam)"
}
