package tv.dorvolio.player

// Holds the active playlist and the current position in it, in memory only.
object PlaybackQueue {
    var items: List<QueueItem> = emptyList()
    /**
     * Minus one means no current item; items and index are set separately.
     */
    var index: Int = -1
}
