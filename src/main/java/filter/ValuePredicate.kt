/*
 * Single-method contract for classifying a possibly-null value.
 */
package filter

/** Tests a value. */
interface ValuePredicate {
    fun isTextOrNull(value: Any?): Boolean
}
