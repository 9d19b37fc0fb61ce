/*
 * Wraps a MediaEntry with descriptive text fields; any field not passed to the constructor stays
 * an empty string.
 */
package tv.dorvolio.player

data class MediaDetails(
    val entry: MediaEntry,
    val plot: String = "",
    val rating: String = "",
    val genre: String = "",
    val cast: String = "",
    val director: String = "",
    val duration: String = "",
    val releaseDate: String = "",
    val backdrop: String = "",
    val youtubeTrailer: String = "",
)
