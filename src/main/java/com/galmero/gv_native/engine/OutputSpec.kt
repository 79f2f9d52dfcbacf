/*
 * Holds the export settings that EditPlan carries as its output field.
 */
package com.galmero.gv_native.engine

/**
 * EditPlan multiplies its design size by scale and rounds to an even number, so 1080 at scale 0.5
 * gives 540.
 */
data class OutputSpec(
    val path: String,
    val fps: Int,
    val scale: Double,
    val bitrate: Int,
    val codec: String,
    val loudnorm: Boolean,
    val profile: String,
    val gopSec: Double,
    val bframes: Boolean,
) {
    /**
     * Log text uses the GvOutputSpec label, not the class name.
     */
    override fun toString(): String =
        "GvOutputSpec(path=$path, fps=$fps, scale=$scale, bitrate=$bitrate, codec=$codec" +
            ", loudnorm=$loudnorm, profile=$profile, gopSec=$gopSec, bframes=$bframes)"
}
