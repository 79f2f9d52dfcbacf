/*
 * Contract for one way of reading a device identifier string.
 */
package app.identifier

import android.content.Context

/** Reads a device identifier; null when the device does not give one. */
interface IdentifierSource {
    fun getIdentifier(context: Context?): String?
}
