/*
 * Supplies OpenVPN credentials by finding the auth-user-pass path in the config text and reading
 * the username and password from that file's first two lines. Every failure, including exceptions
 * from reading the file or from the client, is only logged and never thrown.
 */
package solutions.shieldnet.vpn

import android.util.Log
import net.alrolin.ovpn3.ClientAPI_OpenVPNClient
import net.alrolin.ovpn3.ClientAPI_ProvideCreds
import java.io.File

object OpenVpnCreds {
    /**
     * (?m) makes ^ and $ match at each config line; group 1 takes the rest of the line, so
     * "auth-user-pass /tmp/up" gives "/tmp/up".
     */
    private val authUserPass = Regex(
        pattern = """(?m)^auth-user-pass\s+(.+)$""",
    )

    @JvmStatic
    fun provide(client: ClientAPI_OpenVPNClient, config: String) {
        try {
            val authPath = authUserPass.find(config)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            if (authPath.isNullOrBlank()) {
                Log.d("ShieldNet", "OpenVPN credentials: auth-user-pass path missing")
                return
            }

            val lines = File(authPath).readLines()
            // A blank second line still passes and yields an empty password.
            if (lines.size < 2 || lines[0].trim().isEmpty()) {
                Log.d("ShieldNet", "OpenVPN credentials: auth file incomplete")
                return
            }

            val creds = ClientAPI_ProvideCreds()
            creds.setUsername(lines[0].trim())
            creds.setPassword(lines[1].trim())
            creds.setCachePassword(true)
            val result = client.provide_creds(creds)
            Log.d(
                "ShieldNet",
                "OpenVPN credentials provided error=${result.error} status=${result.status}",
            )
        } catch (t: Throwable) {
            Log.e("ShieldNet", "OpenVPN credentials failed", t)
        }
    }
}
