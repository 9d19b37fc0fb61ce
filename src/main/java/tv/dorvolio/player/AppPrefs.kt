/*
 * Keeps the login credentials with a portal id, an optional parental pin, favorites and a recent
 * list in a private SharedPreferences file. Favorites live under two keys: a string set of
 * "TYPE:id" keys for quick lookups, and a JSON array of full entries for listing. toggleFavorite
 * writes both keys in one edit. Lists are written by encode and read back by recent or decode, and
 * these return an empty list when parsing fails.
 */
package tv.dorvolio.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("win_kaptan_secure", Context.MODE_PRIVATE)

    /**
     * All three keys go into one edit, and apply writes them to disk in the background.
     */
    fun saveCredentials(c: Credentials, portalId: String) {
        prefs.edit().putString("user", c.username).putString("pass", c.password).putString("portal_id", portalId).apply()
    }
    /**
     * Returns null unless both the username and the password are stored.
     */
    fun credentials(): Credentials? {
        val u = prefs.getString("user", null) ?: return null
        val p = prefs.getString("pass", null) ?: return null
        return Credentials(u, p)
    }
    fun portalId(): String? = prefs.getString("portal_id", null)
    /**
     * Only the login keys are removed; the pin, favorites and recent items stay.
     */
    fun logout() = prefs.edit().remove("user").remove("pass").remove("portal_id").apply()
    fun pin(): String? = prefs.getString("parent_pin", null)
    /**
     * A null value deletes the key instead of storing it.
     */
    fun setPin(value: String?) { if (value == null) prefs.edit().remove("parent_pin").apply() else prefs.edit().putString("parent_pin", value).apply() }
    fun isFavorite(type: ContentType, id: Int): Boolean = prefs.getStringSet("favorites", emptySet())!!.contains("${type.name}:$id")
    // Keeps both the "TYPE:id" key set and the full favorite entries list in sync
    fun toggleFavorite(type: ContentType, entry: MediaEntry): Boolean {
        // The set returned by getStringSet must not be changed, so a copy is edited and written
        // back.
        val set = prefs.getStringSet("favorites", emptySet())!!.toMutableSet()
        val key = "${type.name}:${entry.id}"
        val added = if (set.contains(key)) { set.remove(key); false } else { set.add(key); true }
        // Any older entry with the same type and id is dropped first, so a re-added favorite
        // appears once, at the front.
        val entries = favoriteEntries().filterNot { it.first == type && it.second.id == entry.id }.toMutableList()
        if (added) entries.add(0, type to entry)
        prefs.edit().putStringSet("favorites", set).putString("favorite_items", encode(entries)).apply(); return added
    }
    // Moves the entry to the front and keeps at most 40 recent items
    fun addRecent(type: ContentType, entry: MediaEntry) {
        val entries = recent().filterNot { it.first == type && it.second.id == entry.id }.toMutableList()
        // With 40 stored items and a new entry, the list grows to 41, and the oldest item is then
        // dropped.
        entries.add(0, type to entry); while (entries.size > 40) entries.removeLast()
        prefs.edit().putString("recent", encode(entries)).apply()
    }
    /**
     * A parse error anywhere, such as an unknown type name or a missing id, discards the whole
     * list.
     */
    fun recent(): List<Pair<ContentType, MediaEntry>> = runCatching {
        val a = JSONArray(prefs.getString("recent", "[]")); (0 until a.length()).map { i ->
            val o = a.getJSONObject(i); ContentType.valueOf(o.getString("type")) to MediaEntry(o.getInt("id"), o.getString("name"), o.optString("image"), o.optString("category"), o.optString("ext"), o.optString("direct"))
        }
    }.getOrDefault(emptyList())
    fun favoriteEntries(): List<Pair<ContentType, MediaEntry>> = decode(prefs.getString("favorite_items", "[]"))
    private fun encode(items: List<Pair<ContentType, MediaEntry>>): String {
        // The field names must match the ones read in recent and decode.
        val a = JSONArray(); items.forEach { (t, e) -> a.put(JSONObject().put("type", t.name).put("id", e.id).put("name", e.name).put("image", e.image).put("category", e.categoryId).put("ext", e.extension).put("direct", e.directSource)) }
        return a.toString()
    }
    private fun decode(raw: String?): List<Pair<ContentType, MediaEntry>> = runCatching {
        val a = JSONArray(raw ?: "[]"); (0 until a.length()).map { i ->
            val o = a.getJSONObject(i); ContentType.valueOf(o.getString("type")) to MediaEntry(o.getInt("id"), o.getString("name"), o.optString("image"), o.optString("category"), o.optString("ext"), o.optString("direct"))
        }
    }.getOrDefault(emptyList())
}
