/*
 * Immutable holder for remotely supplied app settings: an announcement, contact sites and phones,
 * a timed poster and a portal list, each with a default for absent values.
 */
package tv.dorvolio.player

data class RemoteAppConfig(
    val announcementEnabled: Boolean = false,
    val title: String = "",
    val message: String = "",
    val sites: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val posterEnabled: Boolean = false,
    val posterUrl: String = "",
    val posterStart: String = "00:00",
    val posterEnd: String = "23:59",
    val posterSeconds: Int = 60,
    val portals: List<PortalConfig> = emptyList(),
)
