package tv.dorvolio.player

/**
 * title labels the player; url goes to VideoView with the User-Agent header.
 */
data class QueueItem(val title: String, val url: String)
