/*
 * Robolectric unit tests for the rules behind the screens: XtreamClient parsing and URL building,
 * how remote config keys become portals, AppPrefs favorites and recents, and the refusal to
 * auto-login. They point the process-wide ServerConfig and the remote.config.url property at
 * throwaway servers from StandIn.serve. The portals helper restores the property afterwards, while
 * later code calls ServerConfig.update with StandIn.url, so that shared state is back in place for
 * what runs next.
 */
package tv.dorvolio.player

import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.dorvolio.player.ContentType.LIVE
import tv.dorvolio.player.ContentType.MOVIE
import tv.dorvolio.player.ContentType.SERIES

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The config address that StandIn.url sets, which portals() puts back after each call.
     */
    private val configUrl = "${StandIn.url}/app-config/app-config.json"

    @Test fun xtreamClientParsesAndBuildsUrls() {
        var answers = mapOf<String, String>()
        // Answers each request by the value of its action query parameter. A query with no action
        // looks up the "" key, and an unknown action gets "[]".
        ServerConfig.update(StandIn.serve { q -> answers[Regex("action=(\\w+)").find(q)?.groupValues?.get(1).orEmpty()] ?: "[]" })
        val base = ServerConfig.baseUrl
        // A space and an ampersand in the credentials check URL encoding: "a b" becomes a+b and
        // "p&q" becomes p%26q in the built paths.
        val c = XtreamClient(Credentials("a b", "p&q"))
        // Replaces answers, and the server's lambda reads that variable on each request, so the
        // next authenticate sees the new user_info.
        fun auth(info: String): AccountInfo? { answers = mapOf("" to """{"user_info":$info}"""); return c.authenticate() }
        // A missing auth gives null, and so does auth 1 with an Expired status. Both exp_date "0"
        // and a non-numeric value leave expiresAt null.
        assertNull(auth("""{"status":"Active"}"""))
        assertNull(auth("""{"auth":1,"status":"Expired"}"""))
        assertEquals(AccountInfo("u", "Active", null, 0, 1), auth("""{"auth":1,"username":"u","exp_date":"0"}"""))
        assertEquals(null, auth("""{"auth":1,"exp_date":"never"}""")?.expiresAt)

        answers = mapOf(
            "get_live_streams" to """[{"stream_id":3}, "not an object"]""",
            "get_vod_streams" to """[{"stream_id":7,"name":"M","stream_icon":"i.png","category_id":"1"}]""",
            "get_series" to """[{"series_id":9,"name":"S","cover":"c.png","stream_id":1}]""",
            "get_series_info" to """{"episodes":{"2":[{"id":1,"title":"a"},{"id":2,"episode_num":5,"title":"b","container_extension":"mkv"}]}}""",
        )
        // The non-object array element is skipped. A missing name becomes "İsimsiz", live entries
        // default to ts and the others to mp4, and series take series_id and ignore stream_id.
        assertEquals(listOf(MediaEntry(3, "İsimsiz", "", "", "ts")), c.entries(LIVE))
        assertEquals(listOf(MediaEntry(7, "M", "i.png", "1", "mp4")), c.entries(MOVIE))
        assertEquals(listOf(MediaEntry(9, "S", "c.png", "", "mp4")), c.entries(SERIES))
        // Each title is built as S<season key> B<episode_num> • title; the first episode has no
        // episode_num and still shows B1.
        assertEquals(listOf(Episode(1, "S2 B1 • a", "mp4", ""), Episode(2, "S2 B5 • b", "mkv", "")), c.episodes(9))

        // A live entry's direct URL is returned unchanged, while the movie's direct rtmp URL is
        // ignored in favour of the built path with its own extension.
        assertEquals("http://cdn/x.ts", c.playbackUrl(LIVE, MediaEntry(3, "", "", "", "ts", "http://cdn/x.ts")))
        assertEquals("$base/live/a+b/p%26q/3.ts", c.playbackUrl(LIVE, MediaEntry(3, "", "", "")))
        assertEquals("$base/movie/a+b/p%26q/7.mkv", c.playbackUrl(MOVIE, MediaEntry(7, "", "", "", "mkv", "rtmp://x")))
        // A series entry has no single stream, so asking for its URL throws.
        assertThrows(IllegalStateException::class.java) { c.playbackUrl(SERIES, MediaEntry(9, "", "", "")) }
        assertEquals("http://cdn/e.mp4", c.episodeUrl(Episode(2, "", "mkv", "http://cdn/e.mp4")))
        assertEquals("$base/series/a+b/p%26q/2.mkv", c.episodeUrl(Episode(2, "", "mkv", "")))

        // The portal refuses actions to wrong credentials with an error status.
        ServerConfig.update(StandIn.url)
        // Against StandIn.url, wrong credentials get HTTP 403, which surfaces as
        // IllegalStateException carrying this message.
        val refused = assertThrows(IllegalStateException::class.java) { XtreamClient(Credentials("demo", "x")).categories(LIVE) }
        assertEquals("Sunucu bağlantıyı reddetti (HTTP 403)", refused.message)
    }

    /**
     * Serves the given JSON as the remote config, fetches it, and restores the property in finally
     * even when fetch throws.
     */
    @Test fun remoteConfigPortalKeys() {
        fun portals(json: String): List<PortalConfig> {
            System.setProperty("remote.config.url", StandIn.serve { json })
            try { return RemoteConfigClient.fetch().portals } finally { System.setProperty("remote.config.url", configUrl) }
        }
        // server_url fills portal_1 under the default name "Portal 1". portal_2_url overrides
        // portal_2 and portal_2_name names it, while portal_3_enabled false removes portal 3.
        assertEquals(
            listOf(PortalConfig("portal_1", "Portal 1", "http://s1"), PortalConfig("portal_2", "B", "http://n2")),
            portals("""{"server_url":"http://s1","portal_2":"http://o2","portal_2_url":"http://n2","portal_2_name":"B","portal_3":"http://o3","portal_3_enabled":false}"""),
        )
        // Fetching also makes server_url the base URL.
        assertEquals("http://s1", ServerConfig.baseUrl)
        // An explicit portal_1 key wins over server_url for portal 1.
        assertEquals(listOf("http://p1"), portals("""{"portal_1":"http://p1","server_url":"http://s1"}""").map { it.url })
    }

    @Test fun appPrefsFavoritesAndRecent() {
        val prefs = AppPrefs(app)
        val a = MediaEntry(1, "A", "", "1")
        val b = MediaEntry(2, "B", "", "1")
        // toggleFavorite returns the new state. After a is removed and added again, it is still
        // listed before b.
        assertTrue(prefs.toggleFavorite(LIVE, a))
        prefs.toggleFavorite(MOVIE, b)
        assertFalse(prefs.toggleFavorite(LIVE, a))
        prefs.toggleFavorite(LIVE, a)
        assertEquals(listOf(LIVE to a, MOVIE to b), prefs.favoriteEntries())
        // Favorites are keyed by type and id together, so id 1 as a MOVIE is not a favorite.
        assertFalse(prefs.isFavorite(MOVIE, 1))

        (1..41).forEach { prefs.addRecent(LIVE, MediaEntry(it, "$it", "", "")) }
        prefs.addRecent(LIVE, MediaEntry(5, "5", "", ""))
        // 41 additions are capped at 40 entries. Re-adding id 5 moves it to the front, newest
        // first: 5, 41, 40.
        assertEquals(40, prefs.recent().size)
        assertEquals(listOf(5, 41, 40), prefs.recent().take(3).map { it.second.id })

        // Writes unparsable recent JSON and a favorite of unknown type straight into the stored
        // prefs; both read back as empty lists instead of throwing.
        app.getSharedPreferences("win_kaptan_secure", 0).edit().putString("recent", "[{").putString("favorite_items", """[{"type":"RADIO","id":1,"name":"x"}]""").commit()
        assertEquals(emptyList<Any>(), prefs.recent())
        assertEquals(emptyList<Any>(), prefs.favoriteEntries())
    }

    @Test fun noAutoLoginWhenSavedPortalIsNoLongerOffered() {
        AppPrefs(app).saveCredentials(Credentials("demo", "demo123"), "portal_9")
        val vm = MainViewModel(app)
        // Waits for the fetched portals, idling the main looper so that posted state updates are
        // applied.
        while (vm.state.portals.size < 2) { Thread.sleep(20); shadowOf(getMainLooper()).idle() }
        assertEquals(AppPage.LOGIN, vm.state.page)
        assertFalse(vm.state.loading)
    }
}
