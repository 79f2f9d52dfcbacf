/*
 * Declares one operation, get, that hands back an object of any type.
 */
package provider

interface InstanceProvider {
    fun get(): Any
}
