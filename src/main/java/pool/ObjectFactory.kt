/*
 * Declares one operation, create, that yields an object of any type.
 */
package pool

interface ObjectFactory {
    fun create(): Any
}
