package com.galmero.gv_native.engine

/** A file's sound as interleaved 44.1 kHz stereo samples. */
object AudioDecoder {
    class Decoded(val pcm: FloatArray) {
        /** Length in ms: one ms is 44.1 stereo frames. */
        fun durationMs(): Int = (pcm.size / 2 * 1000L / 44_100).toInt()
    }

    fun decode(path: String): Decoded =
        Decoded(AudioMixer.decodeAudio(path)?.coords ?: throw ExportError("ASSET", "素材里没有声音"))
}
