/*
 * Holds one process-wide flag; @JvmField makes it a plain static field for Java callers.
 */
package app.push

/** Once-per-process vendor push registrations; read and set under synchronized(VendorRegistrationGuard::class.java). */
object VendorRegistrationGuard {
    @JvmField
    var honorParserRegistered = false
}
