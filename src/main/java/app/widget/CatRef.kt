/*
 * A cat's name with an optional thumbnail reference.
 */
package app.widget

data class CatRef(val name: String, val thumb: String?)
