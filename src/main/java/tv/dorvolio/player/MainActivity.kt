/*
 * Hosts the app's Compose screen tree: the activity applies the theme, gets a MainViewModel and
 * lets Root draw whichever page the view model's state names. Root sends back presses to the view
 * model's navigation calls and draws loading, error and PIN overlays above the page. Choosing
 * playable content fills or clears the shared PlaybackQueue, records the play through the view
 * model, then starts PlayerActivity with the URL, title and live flag as extras.
 */
package tv.dorvolio.player

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Theme {
                val vm: MainViewModel = viewModel()
                Root(vm)
            }
        }
    }

    @Composable
    fun Root(vm: MainViewModel) {
        val s = vm.state
        // The handler is off only on LOGIN. On HOME it is still on, but the else branch does
        // nothing, so back is consumed there and does not reach the default handling.
        BackHandler(enabled = s.page != AppPage.LOGIN) {
            when (s.page) {
                AppPage.DETAILS -> vm.backToContent()
                AppPage.EPISODES -> vm.backToContent()
                AppPage.CONTENT, AppPage.SETTINGS -> vm.home()
                else -> Unit
            }
        }
        Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF070708), Color(0xFF25080C), Color(0xFF080808))))) {
            when (s.page) {
                AppPage.LOGIN -> Login(s.portals, vm::login)
                AppPage.HOME -> Home(s, vm)
                AppPage.CONTENT -> Content(s, vm) {
                    val type = vm.typeFor(it)
                    if (type == ContentType.LIVE) {
                        // Live channels get a playback queue built from every live entry on the
                        // current page, so the player can step to neighbouring channels.
                        val live = s.entries.filter { item -> vm.typeFor(item) == ContentType.LIVE }
                        PlaybackQueue.items = live.map { item -> QueueItem(item.name, vm.mediaUrl(type, item)) }
                        // The position is found by id within the live-only list, not the full
                        // page. With entries [movie, liveA, liveB], picking liveB gives index 1.
                        PlaybackQueue.index = live.indexOfFirst { item -> item.id == it.id }
                        play(vm, type, it, vm.mediaUrl(type, it))
                    } else {
                        vm.openEntry(it)
                    }
                }

                // Anything played from the details page is always treated as a movie and uses the
                // single-argument mediaUrl.
                AppPage.DETAILS -> Details(s, vm) { play(vm, ContentType.MOVIE, it.entry, vm.mediaUrl(it.entry)) }
                AppPage.EPISODES -> Episodes(s, vm) { episode ->
                    s.selectedSeries?.let { series -> play(vm, ContentType.SERIES, series, vm.episodeUrl(episode)) }
                }

                AppPage.SETTINGS -> Settings(s, vm)
            }
            // The overlays come after the page in this Box, so they are drawn on top of it.
            if (s.loading) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .45f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Gold) }
            s.error?.let { Text(it, modifier = Modifier.align(Alignment.BottomCenter).background(Wine).padding(horizontal = 30.dp, vertical = 12.dp), color = Color.White) }
            s.pinRequiredFor?.let { PinDialog(it.name, vm::verifyPin, vm::cancelPin) }
        }
    }

    private fun play(vm: MainViewModel, type: ContentType, entry: MediaEntry, url: String) {
        // Non-live playback resets the queue so no channel list left from an earlier live pick
        // stays set.
        if (type != ContentType.LIVE) {
            PlaybackQueue.items = emptyList()
            PlaybackQueue.index = -1
        }
        vm.markPlayed(type, entry)
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", url)
            .putExtra("title", entry.name)
            .putExtra("is_live", type == ContentType.LIVE))
    }

}
