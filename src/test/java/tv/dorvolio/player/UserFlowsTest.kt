/*
 * Compose UI tests that drive MainActivity through its screens against the StandIn server, the way
 * a user would. AppTest gives each test a fresh MainActivity, with helpers that poll in real time,
 * click and type by visible text, and read MainViewModel state. Most tests log in through the form
 * first and then navigate by label. They also check the shared PlaybackQueue and ServerConfig, and
 * the intents the activity starts.
 */
package tv.dorvolio.player

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Drives MainActivity against the stand-in server of stubs/ as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Touching StandIn.url starts the server and sets remote.config.url before the rule launches
     * MainActivity.
     */
    init {
        StandIn.url
        // Robolectric gives each test a new Application, but lifecycle keeps the first one in a static
        // factory; each test starts with a fresh one, as a new process does.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Asks the activity's own ViewModelStore, so this is the same MainViewModel instance the
     * activity uses.
     */
    val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * Builds a new AppPrefs on each access, over the same stored preferences the app reads.
     */
    val prefs get() = AppPrefs(rule.activity)

    /**
     * Matches by substring, so "Ulusal" also finds "Ulusal (2)".
     */
    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Polls in real time: Compose's waitUntil moves the emulated clock on, and the app's HTTP timeouts
    // run on that clock under Robolectric.
    fun until(condition: () -> Boolean) {
        // 15_000_000_000 ns is a 15-second deadline.
        val end = System.nanoTime() + 15_000_000_000
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.nanoTime() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }
    /**
     * Also waits for loading to end, so vm.state read right after see is not in the middle of a
     * load.
     */
    fun see(text: String) = until { has(text) && !vm.state.loading }
    /**
     * index picks among several matching nodes, e.g. 1 for the second "☆ Favori" row.
     */
    fun click(text: String, index: Int = 0) { see(text); rule.onAllNodesWithText(text, substring = true)[index].performClick(); until { !vm.state.loading } }
    /**
     * Finds the field by its exact label text and replaces its whole content.
     */
    fun type(field: String, text: String) { see(field); rule.onNodeWithText(field).performTextReplacement(text) }
    /**
     * The back press has to be dispatched on the UI thread.
     */
    fun back() { rule.waitForIdle(); rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    /**
     * The defaults are the account the server accepts in these tests.
     */
    fun login(user: String = "demo", password: String = "demo123", portal: String = "Test Portal 1") {
        click(portal); type("Kullanıcı adı", user); type("Şifre", password); click("Giriş yap")
    }
    /**
     * Returns the intent of the next activity MainActivity started, as Robolectric records it.
     */
    fun started(): Intent = shadowOf(rule.activity).nextStartedActivity
    fun url(path: String) = "${StandIn.url}/$path"
    /**
     * Depth-first search of the view tree for the first VideoView.
     */
    fun videoView(v: View): VideoView? = v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }
}

/** What a user does with the app, one test each. */
class UserFlowsTest : AppTest() {

    @Test fun startListsConfiguredPortals() {
        see("Test Portal 2")
        assertEquals(listOf("Test Portal 1", "Test Portal 2"), vm.state.portals.map { it.name })
        assertEquals(listOf("https://destek.example/"), vm.state.sites)
    }

    @Test fun loginShowsAccountAndSavesCredentials() {
        // A wrong password and an unknown user both give the same error text.
        login(password = "yanlis"); see("Kullanıcı adı veya şifre hatalı")
        login("eski", "eski123"); see("Kullanıcı adı veya şifre hatalı")
        login(portal = "Test Portal 2")
        see("demo • Active"); see("Bitiş: 01.01.2030"); see("Bağlantı: 1/2")
        assertEquals(Credentials("demo", "demo123"), prefs.credentials())
        assertEquals("portal_2", prefs.portalId())
    }

    @Test fun browseTypesWithCountsAndFirstEntries() {
        login(); click("Canlı TV")
        // Live TV opens on "Tümü" with six entries, and adult categories are listed without being
        // opened.
        see("▶ Tümü (6)"); see("Ulusal (2)"); see("XXX Gece (2)"); see("Gece 6")
        back(); click("Filmler")
        // The first category is adult, so the first non-adult one opens.
        see("▶ Aksiyon (2)"); see("Liman")
        assertEquals(listOf("Kaptan", "Liman"), vm.state.entries.map { it.name })
    }

    /**
     * The adult category opens freely until a PIN is set. Afterwards, cancelling the dialog keeps
     * the earlier category, and a wrong PIN shows an error while leaving the dialog up for another
     * try.
     */
    @Test fun adultCategoryAsksForPinOnlyWhilePinIsSet() {
        login(); click("Canlı TV"); click("Spor")
        see("▶ Spor (2)"); assertEquals(listOf("Spor 3", "Spor 4"), vm.state.entries.map { it.name })
        click("XXX Gece"); see("▶ XXX Gece (2)")
        prefs.setPin("1234"); click("Ulusal"); click("XXX Gece")
        see("XXX Gece için ebeveyn PIN'i"); click("İptal")
        assertNull(vm.state.pinRequiredFor); see("▶ Ulusal")
        click("XXX Gece"); type("PIN", "0000"); click("Tamam"); see("Ebeveyn PIN'i yanlış")
        type("PIN", "1234"); click("Tamam"); see("▶ XXX Gece")
        assertEquals(listOf("Gece 5", "Gece 6"), vm.state.entries.map { it.name })
    }

    @Test fun liveChannelPlaysAndStepsThroughQueue() {
        login(); click("Canlı TV"); click("Belgesel 2")
        val intent = started()
        assertEquals(url("live/demo/demo123/2.m3u8"), intent.getStringExtra("url"))
        assertEquals("Belgesel 2", intent.getStringExtra("title"))
        assertEquals(true, intent.getBooleanExtra("is_live", false))
        // Starts PlayerActivity with the captured intent. playing() idles its looper so that
        // recomposition runs, then reads the URI that VideoView keeps in its private field.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val video = videoView(player.window.decorView)
        fun playing(): String { shadowOf(player.mainLooper).idle(); return ReflectionHelpers.getField<Uri>(video, "mUri").toString() }
        assertEquals(url("live/demo/demo123/2.m3u8"), playing())
        assertEquals(mapOf("User-Agent" to XtreamClient.ANDROID_TV_USER_AGENT), ReflectionHelpers.getField(video, "mHeaders"))
        // Up moves to the next channel. Three channel-downs then go past the first item and are
        // clamped at index 0.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(url("live/demo/demo123/3.ts"), playing())
        repeat(3) { player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN)) }
        assertEquals(url("live/demo/demo123/1.ts"), playing())
        assertEquals(0, PlaybackQueue.index)
    }

    @Test fun movieDetailsAndPlay() {
        login(); click("Filmler"); click("Kaptan")
        listOf("Konu: Bir kaptanın son seferi.", "Puan: 7.8", "Tür: Aksiyon", "Oyuncular: Ali Veli, Ayşe Fatma", "Yönetmen: Can Demir", "Süre: 01:52:00", "Çıkış: 2023-05-19").forEach(::see)
        click("Oynat")
        val intent = started()
        assertEquals(url("movie/demo/demo123/102.mkv"), intent.getStringExtra("url"))
        assertEquals(false, intent.getBooleanExtra("is_live", true))
        // A movie leaves the queue index at -1, so channel keys do nothing in the player.
        assertEquals(-1, PlaybackQueue.index)
    }

    @Test fun seriesEpisodesAndPlay() {
        login(); click("Diziler"); click("Mahalle")
        see("S1 B1 • Başlangıç"); see("S1 B2 • Komşular"); click("S2 B1 • Dönüş")
        val intent = started()
        assertEquals(url("series/demo/demo123/2021.mkv"), intent.getStringExtra("url"))
        // The player title is the series name, not the episode title.
        assertEquals("Mahalle", intent.getStringExtra("title"))
    }

    @Test fun favoritesOfMixedTypes() {
        login(); click("Canlı TV"); click("☆ Favori"); see("★ Favori")
        // Index 1 marks the second movie row; the favorites list then mixes the movie with the
        // live channel.
        back(); click("Filmler"); click("☆ Favori", 1)
        back(); click("Favoriler")
        assertEquals(listOf("Liman", "Haber 1"), vm.state.entries.map { it.name })
        click("Liman"); see("Konu: Limanda geçen bir gece.")
        // Two backs lead from the details to Home, and the star click removes the live favorite.
        back(); back(); click("Canlı TV"); click("★ Favori")
        back(); click("Favoriler")
        assertEquals(listOf("Liman"), vm.state.entries.map { it.name })
    }

    @Test fun recentNewestFirstWithoutAdult() {
        // The adult channel is played too, but the recent list below leaves it out and shows
        // newest first.
        login(); click("Canlı TV"); click("Haber 1"); click("Gece 5")
        back(); click("Filmler"); click("Kaptan"); click("Oynat")
        back(); back(); click("Son izlenenler")
        see("Haber 1")
        assertEquals(listOf("Kaptan", "Haber 1"), vm.state.entries.map { it.name })
        click("Haber 1")
        // Playing from the recent list builds a one-item queue at index 0.
        assertEquals(listOf(QueueItem("Haber 1", url("live/demo/demo123/1.ts"))), PlaybackQueue.items)
        assertEquals(0, PlaybackQueue.index)
    }

    @Test fun settingsSetAndClearPin() {
        login(); click("Ayarlar")
        see("https://destek.example/"); see("+90 555 000 00 00"); see("Ebeveyn kilidi kapalı")
        type("Ebeveyn PIN'i", "4321"); click("PIN'i kaydet")
        see("Ebeveyn PIN'i kaydedildi"); see("Ebeveyn kilidi açık"); assertEquals("4321", prefs.pin())
        click("Kilidi kapat"); see("Ebeveyn kilidi kapatıldı"); see("Ebeveyn kilidi kapalı"); assertNull(prefs.pin())
    }

    @Test fun refreshRechecksAccountAndReloadsCategories() {
        login(portal = "Test Portal 2"); click("Canlı TV"); click("Spor"); see("▶ Spor")
        // Points the base URL elsewhere; the refresh must fetch the config again (base URL back to
        // StandIn.url), bump refreshToken by one and recheck the account without error.
        ServerConfig.update("http://127.0.0.1:9")
        val token = vm.state.refreshToken
        click("Yenile"); see("▶ Tümü (6)")
        assertEquals(token + 1, vm.state.refreshToken)
        assertEquals(StandIn.url, ServerConfig.baseUrl)
        assertNull(vm.state.error); assertEquals("demo", vm.state.account?.username)
    }

    @Test fun logoutKeepsPinFavoritesAndRecent() {
        login(); prefs.setPin("1234"); click("Canlı TV"); click("☆ Favori"); click("Haber 1")
        back(); click("Çıkış"); see("Giriş yap")
        // Logout clears only the saved credentials.
        assertNull(prefs.credentials())
        assertEquals("1234", prefs.pin())
        assertEquals(listOf("Haber 1"), prefs.favoriteEntries().map { it.second.name })
        assertEquals(listOf("Haber 1"), prefs.recent().map { it.second.name })
    }

    @Test fun backReturnsToContentThenHome() {
        login(); click("Diziler"); click("Mahalle"); see("S1 B1")
        // Back goes from episodes to the content page, from content to Home, and from Settings to
        // Home.
        back(); assertEquals(AppPage.CONTENT, vm.state.page)
        back(); assertEquals(AppPage.HOME, vm.state.page)
        click("Ayarlar"); back(); assertEquals(AppPage.HOME, vm.state.page)
    }
}

/** A later start with saved credentials whose portal is still offered. */
class AutoLoginTest : AppTest() {
    /**
     * Runs after AppTest's init but before the rule launches the activity, so the credentials are
     * saved before MainActivity starts.
     */
    init { AppPrefs(androidx.test.core.app.ApplicationProvider.getApplicationContext()).saveCredentials(Credentials("demo", "demo123"), "portal_2") }

    @Test fun autoLogin() {
        see("demo • Active")
        // Auto-login uses the saved portal, which is still offered.
        assertEquals("portal_2", vm.state.activePortalId)
    }
}
