/*
 * Holds the API base URLs, with the default listed first, and the primary and backup download URLs
 * for the APK update.
 */
package solutions.shieldnet.vpn

object ShieldNetConfig {
    const val DEFAULT_API_BASE_URL = "https://api.primary.example/api/v1"
    val API_BASE_URLS: List<String> = listOf(
        DEFAULT_API_BASE_URL,
        "https://backup.example/api/v1",
    )
    val APK_UPDATE_URL = "https://downloads.primary.example/vpn-client.apk?v=85"
    val APK_UPDATE_BACKUP_URL = "https://backup.example/vpn-client.apk?v=85"
}
