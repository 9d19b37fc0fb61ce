package tv.dorvolio.player

import android.util.Base64

object ServerConfig {
    private const val A = ""
    private const val B = ""

    // Built-in base URL, stored Base64-encoded, used until a remote one is set
    private val defaultUrl: String
        get() {
            val decoded = Base64.decode(A + B, Base64.DEFAULT)
            return String(decoded)
        }

    @Volatile
    private var remoteUrl: String? = null

    val baseUrl: String
        get() = remoteUrl ?: defaultUrl

    fun update(url: String) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            remoteUrl = url
        }
    }
}
