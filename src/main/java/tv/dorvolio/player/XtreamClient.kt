/*
 * Queries a server's player_api.php JSON endpoint and builds stream addresses, using the stored
 * credentials and ServerConfig.baseUrl for every request. Each public query builds a URL with
 * api(), fetches it with get(), and maps the JSON into AccountInfo, Category, MediaEntry,
 * MediaDetails or Episode values, using defaults for missing fields. playbackUrl and episodeUrl
 * turn an entry or an episode into a playable address and prefer an http direct source. Each query
 * blocks the calling thread until the whole response has been read.
 */
package tv.dorvolio.player

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class XtreamClient(private val credentials: Credentials) {
    companion object {
        const val ANDROID_TV_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 12; TV) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36"
    }
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    /**
     * With action null, only username and password are sent; authenticate() uses this form. The
     * extra argument must start with "&" and must already be encoded.
     */
    private fun api(action: String? = null, extra: String = "") =
        "${ServerConfig.baseUrl}/player_api.php?username=${enc(credentials.username)}&password=${enc(credentials.password)}${action?.let { "&action=$it" } ?: ""}$extra"

    /**
     * Throws on any status outside 200..299 and on a timeout (12 s to connect, 25 s to read); the
     * body is read whole as text.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 12_000; c.readTimeout = 25_000
        c.setRequestProperty("User-Agent", ANDROID_TV_USER_AGENT)
        c.setRequestProperty("Accept", "application/json,*/*")
        if (c.responseCode !in 200..299) throw IllegalStateException("Sunucu bağlantıyı reddetti (HTTP ${c.responseCode})")
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    fun authenticate(): AccountInfo? {
        val ui = JSONObject(get(api())).optJSONObject("user_info") ?: return null
        // A missing status counts as Active, so the check passes only when auth is exactly 1 and
        // the status equals Active in any case; every other response returns null.
        if (ui.optInt("auth", 0) != 1 || !ui.optString("status", "Active").equals("Active", true)) return null
        // exp_date comes as a string. A value of 0, an empty value or a non-numeric value becomes
        // null; "1234" becomes 1234.
        return AccountInfo(ui.optString("username"), ui.optString("status", "Active"), ui.optString("exp_date").toLongOrNull()?.takeIf { it > 0 }, ui.optInt("active_cons", 0), ui.optInt("max_connections", 1))
    }

    /**
     * Array elements that are not objects are dropped by parseArray.
     */
    fun categories(type: ContentType) = parseArray(get(api(when (type) { ContentType.LIVE -> "get_live_categories"; ContentType.MOVIE -> "get_vod_categories"; ContentType.SERIES -> "get_series_categories" }))).map { Category(it.optString("category_id"), it.optString("category_name", "Diğer")) }

    fun entries(type: ContentType, categoryId: String? = null): List<MediaEntry> {
        val action = when (type) { ContentType.LIVE -> "get_live_streams"; ContentType.MOVIE -> "get_vod_streams"; ContentType.SERIES -> "get_series" }
        val extra = categoryId?.let { "&category_id=${enc(it)}" } ?: ""
        // Series use series_id as the id and other types use stream_id. Live entries default to
        // the "ts" extension and others to "mp4". For non-live entries the image comes from cover,
        // or from stream_icon when cover is missing.
        return parseArray(get(api(action, extra))).map { o -> MediaEntry(o.optInt(if (type == ContentType.SERIES) "series_id" else "stream_id"), o.optString("name", "İsimsiz"), o.optString(if (type == ContentType.LIVE) "stream_icon" else "cover", o.optString("stream_icon")), o.optString("category_id"), o.optString("container_extension", if (type == ContentType.LIVE) "ts" else "mp4"), o.optString("direct_source")) }
    }

    fun vodDetails(entry: MediaEntry): MediaDetails {
        // Fields missing from info or movie_data keep the entry's existing values. Only the first
        // backdrop_path element is kept.
        val root = JSONObject(get(api("get_vod_info", "&vod_id=${entry.id}")))
        val info = root.optJSONObject("info") ?: JSONObject()
        val data = root.optJSONObject("movie_data") ?: JSONObject()
        return MediaDetails(entry.copy(
            image = info.optString("movie_image", entry.image),
            extension = data.optString("container_extension", entry.extension),
            directSource = data.optString("direct_source", entry.directSource)
        ), info.optString("plot", info.optString("description")), info.optString("rating", info.optString("rating_5based")), info.optString("genre"), info.optString("cast"), info.optString("director"), info.optString("duration"), info.optString("releasedate", info.optString("releaseDate")), info.optJSONArray("backdrop_path")?.optString(0).orEmpty(), info.optString("youtube_trailer"))
    }

    fun episodes(seriesId: Int): List<Episode> {
        val root = JSONObject(get(api("get_series_info", "&series_id=$seriesId")))
        val map = root.optJSONObject("episodes") ?: return emptyList()
        return buildList {
            // Each key of the episodes object is a season. An episode without episode_num is
            // numbered by its 1-based position, so the third item in season "2" reads "S2 B3 •
            // title".
            map.keys().forEach { key -> val arr = map.optJSONArray(key) ?: JSONArray(); for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(Episode(it.optInt("id"), "S$key B${it.optInt("episode_num", i + 1)} • ${it.optString("title")}", it.optString("container_extension", "mp4"), it.optString("direct_source"))) } }
        }
    }

    fun playbackUrl(type: ContentType, entry: MediaEntry): String {
        // A direct source starting with "http" wins over a built path. Series throw here, so
        // callers must use episodeUrl once an episode is chosen.
        if (entry.directSource.startsWith("http")) return entry.directSource
        val u = enc(credentials.username); val p = enc(credentials.password)
        return when (type) {
            ContentType.LIVE -> "${ServerConfig.baseUrl}/live/$u/$p/${entry.id}.${entry.extension.ifBlank { "ts" }}"
            ContentType.MOVIE -> "${ServerConfig.baseUrl}/movie/$u/$p/${entry.id}.${entry.extension.ifBlank { "mp4" }}"
            ContentType.SERIES -> throw IllegalStateException("Dizi için önce bölüm seçilmelidir")
        }
    }

    /**
     * No default extension is applied here, because episodes already default to mp4 when they are
     * parsed.
     */
    fun episodeUrl(episode: Episode): String = if (episode.directSource.startsWith("http")) episode.directSource else "${ServerConfig.baseUrl}/series/${enc(credentials.username)}/${enc(credentials.password)}/${episode.id}.${episode.extension}"
    private fun parseArray(raw: String): List<JSONObject> { val a = JSONArray(raw); return (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
}
