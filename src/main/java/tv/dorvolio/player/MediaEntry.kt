/*
 * Media record with an integer id; extension and directSource default to empty strings.
 */
package tv.dorvolio.player

data class MediaEntry(
    val id: Int,
    val name: String,
    val image: String,
    val categoryId: String,
    val extension: String = "",
    val directSource: String = ""
)
