/*
 * Holds a content category's id, which keys the category counts, and its shown name.
 */
package tv.dorvolio.player

data class Category(val id: String, val name: String)
