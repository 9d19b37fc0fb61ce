package tv.dorvolio.player

/**
 * Login passes id, not name, to onLogin; name only labels the chip.
 */
data class PortalConfig(val id: String, val name: String, val url: String, val isEnabled: Boolean = true)
