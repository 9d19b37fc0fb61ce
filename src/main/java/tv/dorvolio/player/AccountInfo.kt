/*
 * Holds one account's username, status, optional expiry and connection use against its limit.
 */
package tv.dorvolio.player

data class AccountInfo(
    val username: String,
    val status: String,
    val expiresAt: Long?,
    val activeConnections: Int,
    val maxConnections: Int,
)
