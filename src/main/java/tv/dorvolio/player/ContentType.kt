/*
 * Lists the three kinds of content: live, movie and series.
 */
package tv.dorvolio.player

enum class ContentType {
    LIVE,
    MOVIE,
    SERIES,
}
