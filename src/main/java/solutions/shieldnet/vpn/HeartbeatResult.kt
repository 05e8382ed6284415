/*
 * Outcome of a heartbeat check: a success flag, whether to reconnect, and optional diagnostic
 * fields.
 */
package solutions.shieldnet.vpn

data class HeartbeatResult(
    val ok: Boolean,
    val reconnect: Boolean = false,
    val message: String? = null,
    val transient: Boolean = false,
    val reason: String? = null,
    val source: String? = null,
    val detail: String? = null,
)
