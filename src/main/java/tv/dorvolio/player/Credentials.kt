/*
 * Holds the username and password that XtreamClient signs in with and AppPrefs saves.
 */
package tv.dorvolio.player

data class Credentials(val username: String, val password: String)
