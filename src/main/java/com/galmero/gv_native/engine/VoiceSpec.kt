/*
 * Holds a voice clip's path, start and duration, with a short debug string.
 */
package com.galmero.gv_native.engine

data class VoiceSpec(val path: String, val start: Int, val duration: Int) {
    override fun toString() = "GvVoiceSpec(path=$path, start=$start, dur=$duration)"
}
