package loader

import android.content.Context

/** Reads a device identifier; null when the device does not give one. */
interface ErrorCodes {
    fun getIdentifier(context: Context?): String?
}
