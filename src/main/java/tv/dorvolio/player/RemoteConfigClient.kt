/*
 * Downloads a JSON document over HTTP and parses it into a RemoteAppConfig, and as a side effect
 * points ServerConfig at the first usable portal's URL. fetch reads the endpoint, which the
 * remote.config.url system property can override, with 5-second timeouts and no-cache headers. It
 * builds up to three portals from numbered keys, then maps the remaining flat keys with defaults.
 */
package tv.dorvolio.player

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object RemoteConfigClient {
    private const val ENDPOINT = "https://config.example/app-config/app-config.json"

    /**
     * Network and parse failures reach the caller, but missing keys never throw, because the opt
     * accessors return defaults.
     */
    @Throws(IOException::class, JSONException::class)
    fun fetch(): RemoteAppConfig {
        val connection = (URL(System.getProperty("remote.config.url", ENDPOINT)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
        }

        // Reads the whole body as one string; an HTTP error status makes inputStream throw
        // IOException.
        val json = connection.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(json)

        val portals = (1..3).mapNotNull { i ->
            // "portal_N" is the older key; the first portal may also come from "server_url"
            val server = root.optString("portal_$i")
                .ifBlank {
                    if (i == 1) root.optString("server_url") else ""
                }
                .let { root.optString("portal_${i}_url", it) }
            val name = root.optString("portal_${i}_name", "Portal $i").ifBlank { "Portal $i" }
            // The flag defaults to true once a URL is found, so an explicit false is needed to
            // drop a configured portal.
            val enabled = root.optBoolean("portal_${i}_enabled", server.isNotBlank())
            // Skipped indexes leave no placeholder: if portal_1 is dropped, portal_2 becomes the
            // first entry and keeps id portal_2.
            if (server.isBlank() || !enabled) {
                null
            } else {
                PortalConfig(
                    id = "portal_$i",
                    name = name,
                    url = server,
                    isEnabled = true,
                )
            }
        }

        // With no portals the previously stored base URL is kept.
        portals.firstOrNull()?.let { ServerConfig.update(it.url) }

        // Blank website and whatsapp values are filtered out, so each list holds zero to two
        // entries.
        return RemoteAppConfig(
            announcementEnabled = root.optBoolean("announcement_enabled"),
            title = root.optString("announcement_title"),
            message = root.optString("announcement_message"),
            sites = listOf(
                root.optString("website_1"),
                root.optString("website_2"),
            ).filter { it.isNotBlank() },
            phones = listOf(
                root.optString("whatsapp_1"),
                root.optString("whatsapp_2"),
            ).filter { it.isNotBlank() },
            posterEnabled = root.optBoolean("player_poster_enabled"),
            posterUrl = root.optString("player_poster_url"),
            posterStart = root.optString("player_poster_start", "00:00"),
            posterEnd = root.optString("player_poster_end", "23:59"),
            posterSeconds = root.optInt("player_poster_duration_seconds", 60),
            portals = portals,
        )
    }
}
