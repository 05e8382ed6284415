/*
 * Holds one update check result: version, optional link and notes, force flag.
 */
package solutions.shieldnet.vpn

data class UpdateInfo(
    val available: Boolean,
    val versionName: String,
    val downloadUrl: String?,
    val forceUpdate: Boolean,
    val notes: String?,
)
