/*
 * Holds the whole player screen state as one immutable value; since it is a data class, a changed
 * state is made with copy, and equality compares every field.
 */
package tv.dorvolio.player

/**
 * Every field has a default, so AppState() starts on the login page with LIVE content, nothing
 * loading, no error or account, empty lists and maps, one site, one portal entry and no active
 * portal id.
 */
data class AppState(
    val loading: Boolean = false,
    val page: AppPage = AppPage.LOGIN,
    val error: String? = null,
    val account: AccountInfo? = null,
    val type: ContentType = ContentType.LIVE,
    val categories: List<Category> = emptyList(),
    val selectedCategory: Category? = null,
    val entries: List<MediaEntry> = emptyList(),
    val episodes: List<Episode> = emptyList(),
    val selectedSeries: MediaEntry? = null,
    val selectedVod: MediaDetails? = null,
    val recentMode: Boolean = false,
    val pinRequiredFor: Category? = null,
    val hasParentPin: Boolean = false,
    val refreshToken: Int = 0,
    val entryTypes: Map<Int, ContentType> = emptyMap(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val adultCategoryIds: Set<String> = emptySet(),
    val sites: List<String> = listOf("https://portal.example/"),
    val phones: List<String> = emptyList(),
    val portals: List<PortalConfig> = listOf(
        PortalConfig("portal_1", "WIN KAPTAN 1", ServerConfig.baseUrl)
    ),
    val activePortalId: String? = null,
)
