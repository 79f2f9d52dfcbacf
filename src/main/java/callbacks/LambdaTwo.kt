/*
 * As a fun interface it accepts a two-parameter Kotlin lambda.
 */
package callbacks

/** A two-argument callback. */
fun interface LambdaTwo {
    fun invoke(first: Any?, second: Any?)
}
