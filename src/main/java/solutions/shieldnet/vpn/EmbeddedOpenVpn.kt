/*
 * Starts and stops an OpenVPN tunnel through a bundled service and keeps one shared connection
 * object. connect rewrites the profile, can inject a credentials file, starts the foreground
 * service and binds to it after a delay. State changes are logged and passed to the caller's
 * callback. disconnect sends a stop action and drops the connection.
 */
package solutions.shieldnet.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.connection.OpenVPNConnection
import com.lanlevio.openvpn.service.OpenVPNService
import java.io.File

internal object EmbeddedOpenVpn {
    /**
     * connect clears any previous connection before replacing it, and disconnect sets this to
     * null.
     */
    private var connection: OpenVPNConnection? = null

    private val handler = Handler(Looper.getMainLooper())

    fun connect(
        context: Context,
        profile: String,
        username: String?,
        password: String?,
        onState: ((ConnectionState) -> Unit)? = null,
    ) {
        // The profile is normalized first, so withAuthFile receives LF line endings with blank
        // lines already removed.
        val normalizedProfile = withAuthFile(context, normalizeForAndroid(profile), username, password)
        val config = OpenVPNConfig(
            name = "ShieldNet OpenVPN",
            file = normalizedProfile,
        )

        connection?.clear()
        connection = OpenVPNConnection(
            context.applicationContext,
            {
                ShieldNetDebug.log(context, "OpenVPN state: ${it.name}")
                onState?.invoke(it)
            },
        )
        // Logs the raw profile length and whether a username exists, but not the credentials
        // themselves.
        ShieldNetDebug.log(
            context,
            "OpenVPN start service profile=${profile.length} auth=${!username.isNullOrBlank()} ${describeProfile(normalizedProfile)}",
        )
        val appContext = context.applicationContext
        val intent = Intent(appContext, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_START_KEY")
            .putExtra("CONFIGURATION_KEY", config)
        appContext.startForegroundService(intent)
        // Bind only after the service has had time to start.
        handler.postDelayed(
            {
                ShieldNetDebug.log(context, "OpenVPN binding service after start")
                // Uses whichever connection the field holds when the delay ends, so nothing binds
                // if disconnect ran in the meantime.
                connection?.bindService(false)
            },
            600,
        )
    }

    fun disconnect(context: Context) {
        ShieldNetDebug.log(context, "OpenVPN disconnect")
        val appContext = context.applicationContext
        appContext.startService(
            Intent(appContext, OpenVPNService::class.java)
                .putExtra("ACTION_KEY", "ACTION_STOP_KEY"),
        )
        connection?.stopServiceIfNeed()
        connection = null
        OpenVPNService.stopService(context)
    }

    // Writes the credentials to a file and points the profile's auth-user-pass line at it.
    private fun withAuthFile(
        context: Context,
        profile: String,
        username: String?,
        password: String?,
    ): String {
        // If the username or password is missing or blank, the profile stays unchanged, including
        // any auth-user-pass line it has.
        if (username.isNullOrBlank() || password.isNullOrBlank()) return profile

        val authFile = File(context.filesDir, "shieldnet-openvpn-auth.txt")
        // The file is overwritten on every call, with the trimmed username on the first line and
        // the password on the second.
        authFile.writeText("${username.trim()}\n${password.trim()}\n")
        val authLine = "auth-user-pass ${authFile.absolutePath}"
        val normalized = profile.replace("\r\n", "\n").replace("\r", "\n")
        // Matches a line that is just auth-user-pass, or auth-user-pass followed by a space or tab
        // and anything else. Every such line is replaced. If no line matches, the directive is
        // appended after the trimmed profile.
        return if (normalized.contains(Regex("""(?m)^auth-user-pass(?:[ \t]+.*)?$"""))) {
            normalized.replace(Regex("""(?m)^auth-user-pass(?:[ \t]+.*)?$"""), authLine)
        } else {
            "${normalized.trim()}\n$authLine"
        }
    }

    private fun normalizeForAndroid(profile: String): String {
        var value = profile.replace("\r\n", "\n").replace("\r", "\n").trim()
        // The rewrites below apply only when the text contains either of two provider names,
        // ignoring case. Other profiles only get the final line cleanup.
        val isIpVanish = value.contains("ipvanish", ignoreCase = true)
        val isPremiumCommercial = isIpVanish || value.contains("surfshark", ignoreCase = true)
        if (isPremiumCommercial) {
            // A bare "proto tcp" becomes tcp-client, compression, retry and timeout lines are
            // blanked, and any verb level becomes 4.
            value = value
                .replace(Regex("""(?m)^proto\s+tcp\s*$"""), "proto tcp-client")
                .replace(Regex("""(?m)^comp-lzo(?:[ \t]+.*)?$"""), "")
                .replace(Regex("""(?m)^compress(?:[ \t]+.*)?$"""), "")
                .replace(Regex("""(?m)^connect-retry-max\s+.*$"""), "")
                .replace(Regex("""(?m)^connect-timeout\s+.*$"""), "")
                .replace(Regex("""(?m)^verb\s+.*$"""), "verb 4")

            if (value.contains("ipvanish", ignoreCase = true)) {
                value = value.replace(Regex("""(?m)^proto\s+udp\s*$"""), "proto tcp-client")
            }
            if (!value.contains(Regex("""(?m)^auth-retry\s+"""))) {
                value = "$value\nauth-retry nointeract"
            }
            // The earlier lines were blanked, so these fixed values replace them.
            if (!value.contains(Regex("""(?m)^connect-timeout\s+"""))) {
                value = "$value\nconnect-timeout 20"
            }
            if (!value.contains(Regex("""(?m)^connect-retry-max\s+"""))) {
                value = "$value\nconnect-retry-max 2"
            }
        }
        // Drops trailing spaces and blank lines, including those left by removed directives.
        return value.lines().map { it.trimEnd() }.filter { it.isNotBlank() }.joinToString("\n")
    }

    private fun describeProfile(profile: String): String {
        // Takes the first proto and remote lines and shows "?" for any that is missing.
        val proto = Regex("""(?m)^proto\s+(.+)$""").find(profile)?.groupValues?.getOrNull(1) ?: "?"
        val remote = Regex("""(?m)^remote\s+(.+)$""").find(profile)?.groupValues?.getOrNull(1) ?: "?"
        return "proto=$proto remote=$remote"
    }
}
