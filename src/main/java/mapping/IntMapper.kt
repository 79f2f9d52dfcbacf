/*
 * Single-method contract mapping one int to another int.
 */
package mapping

interface IntMapper {
    fun identity(value: Int): Int
}
