package solutions.shieldnet.vpn

import android.widget.Button
import android.widget.TextView

/**
 * Runnable forwarding to MainActivity.runOpenVpnSession. Every argument, including [attempt], is
 * fixed at construction, so a different attempt value needs a new task.
 */
class OpenVpnSessionTask(
    val clientName: String,
    val selectedCode: String,
    val selectedProfile: String,
    val activity: MainActivity,
    val vpnState: String,
    val status: TextView,
    val connectButton: Button,
    val disconnectButton: Button,
    val oauthToken: String,
    val attempt: Long,
) : Runnable {
    override fun run() {
        MainActivity.runOpenVpnSession(
            clientName,
            selectedCode,
            selectedProfile,
            activity,
            vpnState,
            status,
            connectButton,
            disconnectButton,
            oauthToken,
            attempt,
        )
    }
}
