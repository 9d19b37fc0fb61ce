/*
 * Enumerates the six page values, from LOGIN to SETTINGS.
 */
package tv.dorvolio.player

enum class AppPage {
    LOGIN,
    HOME,
    CONTENT,
    DETAILS,
    EPISODES,
    SETTINGS,
}
