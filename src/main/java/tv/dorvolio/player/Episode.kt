/*
 * Holds one episode's id, title, file extension and direct source string.
 */
package tv.dorvolio.player

data class Episode(
    val id: Int,
    val title: String,
    val extension: String,
    val directSource: String,
)
