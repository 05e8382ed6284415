/*
 * Holds a success flag and message, plus optional session, provider, protocol, profile and
 * credential fields that default to null or false.
 */
package solutions.shieldnet.vpn

data class ConnectionResult(
    val ok: Boolean,
    val message: String,
    val sessionId: Long? = null,
    val provider: String? = null,
    val protocol: String? = null,
    val configType: String? = null,
    val profile: String? = null,
    val hasProfile: Boolean = false,
    val username: String? = null,
    val password: String? = null
)
