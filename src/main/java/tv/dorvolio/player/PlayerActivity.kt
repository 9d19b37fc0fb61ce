/*
 * Plays one stream full-screen in a VideoView with its title over it, taking the title, URL and
 * is_live flag from the launching intent. The shown item is Compose state, so replacing it on a
 * channel key makes the AndroidView update block set the new URI and start playback again. Channel
 * stepping reads and writes the shared PlaybackQueue, so the launcher must fill the queue and its
 * index before starting a live stream for the keys to work.
 */
package tv.dorvolio.player

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class PlayerActivity : ComponentActivity() {
    /**
     * Compose state: the AndroidView update block below reads it, so each assignment re-runs
     * setVideoURI and start.
     */
    private var current by mutableStateOf(QueueItem("", ""))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null.
        current = QueueItem(intent.getStringExtra("title").orEmpty(), intent.getStringExtra("url").orEmpty())
        setContent {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AndroidView(::VideoView, Modifier.fillMaxSize().align(Alignment.Center)) {
                    // Every stream, including each channel stepped to, is requested with the same
                    // User-Agent header.
                    it.setVideoURI(Uri.parse(current.url), mapOf("User-Agent" to XtreamClient.ANDROID_TV_USER_AGENT))
                    it.start()
                }
                Text(current.title, Modifier.padding(24.dp), color = Gold)
            }
        }
    }

    // Live channels step through PlaybackQueue, staying inside the list; movies and episodes have
    // no queue.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Up keys move one item forward in the queue and down keys move one item back.
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> 1
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            else -> return super.onKeyDown(keyCode, event)
        }
        val items = PlaybackQueue.items
        // An index outside the list, such as the -1 left for movies, lets the key fall through to
        // the default handling.
        if (!intent.getBooleanExtra("is_live", false) || PlaybackQueue.index !in items.indices) return super.onKeyDown(keyCode, event)
        // Clamped, not wrapped: with three items at index 0, a down press gives -1, which coerceIn
        // holds at 0.
        PlaybackQueue.index = (PlaybackQueue.index + step).coerceIn(items.indices)
        current = items[PlaybackQueue.index]
        return true
    }
}
