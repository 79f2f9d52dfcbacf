/*
 * Mutable cache slot; value starts null and expiry 0, which is already in the past.
 */
package idcache

/** The last open id read, until expiry (wall-clock ms); queryArg is the provider's selection argument. */
class OpenIdCache(@JvmField val queryArg: Any?) {
    @JvmField var value: String? = null
    @JvmField var expiry: Long = 0L
}
