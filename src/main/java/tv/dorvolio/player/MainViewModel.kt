/*
 * Holds the app's screen state as a Compose-observed AppState that only this class can replace,
 * and screens call its methods to change it. At startup it fetches the remote config off the main
 * thread, merges any non-empty lists into state, then logs in automatically with saved
 * credentials. Login creates the XtreamClient that every content, details, episode and URL call
 * needs, so those calls only work after a successful login. Network work goes through work, while
 * AppPrefs stores credentials, the PIN, favorites and recents.
 */
package tv.dorvolio.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each change assigns a new copy, and reassigning it is what makes Compose recompose.
     */
    var state by mutableStateOf(AppState())
        private set
    /**
     * Null until a login succeeds and again after logout. Calls that use requireNotNull on it
     * become an error message inside work, but outside work they throw to the caller.
     */
    private var client: XtreamClient? = null
    private val prefs = AppPrefs(app)
    init {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed fetch gives null, so the default lists in state stay as they are.
            val remote = runCatching { RemoteConfigClient.fetch() }.getOrNull()
            withContext(Dispatchers.Main) {
                remote?.let(::applyRemote)
                // Auto-login with saved credentials if their portal is still offered
                val saved = prefs.credentials()
                // Falls back to the first offered portal when no id was saved, and login only runs
                // if that id is among the current portals.
                val portalId = prefs.portalId() ?: state.portals.firstOrNull()?.id
                if (saved != null && portalId != null && state.portals.any { it.id == portalId }) login(portalId, saved.username, saved.password)
            }
        }
    }
    /**
     * A list is replaced only when the remote one is non-empty, so an empty remote list keeps the
     * current values.
     */
    private fun applyRemote(cfg: RemoteAppConfig) { state = state.copy(sites = cfg.sites.ifEmpty { state.sites }, phones = cfg.phones.ifEmpty { state.phones }, portals = cfg.portals.ifEmpty { state.portals }) }
    fun login(portalId: String, username: String, password: String) = work {
        val portal = state.portals.firstOrNull { it.id == portalId } ?: error("Seçilen portal şu anda aktif değil")
        ServerConfig.update(portal.url)
        val candidate = Credentials(username.trim(), password)
        val newClient = XtreamClient(candidate)
        // A null result becomes an error that work shows, and the old client and the saved
        // credentials stay unchanged.
        val info = withContext(Dispatchers.IO) { newClient.authenticate() } ?: error("Kullanıcı adı veya şifre hatalı")
        client = newClient; prefs.saveCredentials(candidate, portal.id)
        state = state.copy(page = AppPage.HOME, account = info, hasParentPin = prefs.pin() != null, activePortalId = portal.id)
    }
    /**
     * Keeps the config lists so the login screen still has portals, and resets everything else to
     * its defaults.
     */
    fun logout() { prefs.logout(); client = null; state = AppState(sites = state.sites, phones = state.phones, portals = state.portals) }
    fun home() { state = state.copy(page = AppPage.HOME, selectedSeries = null, selectedVod = null, recentMode = false) }
    fun openType(type: ContentType) = work {
        val c = requireNotNull(client)
        val sourceCategories = withContext(Dispatchers.IO) { c.categories(type) }
        val adultIds = sourceCategories.filter(::isAdult).map { it.id }.toSet()
        // Live lists, and types with no categories, get a leading catch-all category with a blank
        // id. For example, two live categories become three choices.
        val cats = if (type == ContentType.LIVE || sourceCategories.isEmpty()) listOf(Category("", "Tümü")) + sourceCategories else sourceCategories
        // For movies and series this opens the first non-adult category, and falls back to the
        // first one when all of them are adult.
        val first = if (type == ContentType.LIVE || sourceCategories.isEmpty()) cats.first() else sourceCategories.firstOrNull { it.id !in adultIds } ?: sourceCategories.first()
        // A blank id is passed as null, so entries are requested without a category filter.
        val entries = withContext(Dispatchers.IO) { c.entries(type, first.id.ifBlank { null }) }
        // With the catch-all category, counts come per category from the full list plus a total
        // under the blank id. For example, entries in categories a, a and b give a=2, b=1 and
        // blank=3.
        val counts = if (first.id.isBlank()) entries.groupingBy { it.categoryId }.eachCount() + ("" to entries.size) else mapOf(first.id to entries.size)
        state = state.copy(page = AppPage.CONTENT, type = type, categories = cats, selectedCategory = first, entries = entries, entryTypes = entries.associate { it.id to type }, selectedVod = null, recentMode = false, categoryCounts = counts, adultCategoryIds = adultIds)
    }
    fun selectCategory(category: Category) {
        // An adult category needs the PIN only when one is set. Until then the category waits in
        // pinRequiredFor for verifyPin or cancelPin.
        if (isAdult(category) && prefs.pin() != null) state = state.copy(pinRequiredFor = category) else loadCategory(category)
    }
    private fun loadCategory(category: Category) = work {
        val entries = withContext(Dispatchers.IO) { requireNotNull(client).entries(state.type, category.id.ifBlank { null }) }
        // Merges this category's count into the existing map and clears any pending PIN prompt.
        state = state.copy(selectedCategory = category, entries = entries, pinRequiredFor = null, entryTypes = entries.associate { it.id to state.type }, categoryCounts = state.categoryCounts + (category.id to entries.size))
    }
    fun verifyPin(pin: String) {
        // On a match the pending category loads, and if nothing is pending nothing happens.
        if (pin == prefs.pin()) state.pinRequiredFor?.let(::loadCategory) else state = state.copy(error = "Ebeveyn PIN'i yanlış")
    }
    fun cancelPin() { state = state.copy(pinRequiredFor = null) }
    fun setPin(pin: String?) { prefs.setPin(pin); state = state.copy(hasParentPin = pin != null, error = if (pin == null) "Ebeveyn kilidi kapatıldı" else "Ebeveyn PIN'i kaydedildi") }
    fun settings() { state = state.copy(page = AppPage.SETTINGS) }
    fun openEntry(entry: MediaEntry) {
        val actualType = typeFor(entry)
        // Sets state.type to the entry's own type first, so a later mediaUrl(entry) uses it. Live
        // entries need no further loading.
        state = state.copy(type = actualType)
        when (actualType) {
            ContentType.LIVE -> Unit
            ContentType.MOVIE -> work { state = state.copy(page = AppPage.DETAILS, selectedVod = withContext(Dispatchers.IO) { requireNotNull(client).vodDetails(entry) }) }
            ContentType.SERIES -> loadEpisodes(entry)
        }
    }
    fun loadEpisodes(series: MediaEntry) = work { state = state.copy(page = AppPage.EPISODES, episodes = withContext(Dispatchers.IO) { requireNotNull(client).episodes(series.id) }, selectedSeries = series) }
    fun backToContent() { state = state.copy(page = AppPage.CONTENT, selectedSeries = null, selectedVod = null) }
    fun mediaUrl(entry: MediaEntry): String = requireNotNull(client).playbackUrl(state.type, entry)
    fun mediaUrl(type: ContentType, entry: MediaEntry): String = requireNotNull(client).playbackUrl(type, entry)
    /**
     * Recent and favorite lists mix types, so the per-entry map takes priority over the current
     * screen's type.
     */
    fun typeFor(entry: MediaEntry): ContentType = state.entryTypes[entry.id] ?: state.type
    fun episodeUrl(episode: Episode): String = requireNotNull(client).episodeUrl(episode)
    /**
     * Entries from adult categories are never added to recents. The refreshToken bump gives
     * observers a new state, so they reread data kept in prefs.
     */
    fun markPlayed(type: ContentType, entry: MediaEntry) { if (entry.categoryId !in state.adultCategoryIds) prefs.addRecent(type, entry); state = state.copy(refreshToken = state.refreshToken + 1) }
    fun toggleFavorite(entry: MediaEntry) { prefs.toggleFavorite(typeFor(entry), entry); state = state.copy(refreshToken = state.refreshToken + 1) }
    fun isFavorite(entry: MediaEntry): Boolean = prefs.isFavorite(typeFor(entry), entry.id)
    /**
     * Reuses the content page with no categories. recentMode marks the list as coming from prefs,
     * which also makes refresh skip reloading it.
     */
    fun recent() { val items = prefs.recent(); state = state.copy(page = AppPage.CONTENT, categories = emptyList(), entries = items.map { it.second }, recentMode = true, entryTypes = items.associate { it.second.id to it.first }) }
    fun favorites() { val items = prefs.favoriteEntries(); state = state.copy(page = AppPage.CONTENT, categories = emptyList(), entries = items.map { it.second }, recentMode = true, entryTypes = items.associate { it.second.id to it.first }) }
    /**
     * Points ServerConfig back at the active portal and authenticates again, and a null result
     * clears account. openType starts its own work, so the reload runs as a separate job after
     * this one.
     */
    fun refresh() = work { val cfg = withContext(Dispatchers.IO) { runCatching { RemoteConfigClient.fetch() }.getOrNull() }; cfg?.let(::applyRemote); state.activePortalId?.let { id -> state.portals.firstOrNull { it.id == id }?.let { ServerConfig.update(it.url) } }; state = state.copy(account = withContext(Dispatchers.IO) { requireNotNull(client).authenticate() }, refreshToken = state.refreshToken + 1); if (state.page == AppPage.CONTENT && !state.recentMode) openType(state.type) }
    // Category names containing one of these keywords are treated as adult content
    private fun isAdult(c: Category): Boolean { val n = c.name.lowercase(); return listOf("xxx", "adult", "erotik", "yetişkin", "+18").any { it in n } }

    // Runs a block with the loading flag set and turns failures into an error message
    private fun work(block: suspend () -> Unit) { viewModelScope.launch { state = state.copy(loading = true, error = null); try { block() } catch (e: Exception) { state = state.copy(error = e.message ?: "Bağlantı kurulamadı") } finally { state = state.copy(loading = false) } } }
}
