/*
 * Being a fun interface, it can be created from a Kotlin lambda.
 */
package callbacks

/** A one-argument callback. */
fun interface Callback {
    fun invoke(value: Any?)
}
