package solutions.shieldnet.vpn

import android.widget.Button
import android.widget.TextView

/**
 * Runnable forwarding to MainActivity.runMonitorVpnState. [state] and [connected] are captured
 * when the task is built and stay unchanged until it executes.
 */
class MonitorVpnStateTask(
    val state: Int,
    val connected: Boolean,
    val activity: MainActivity,
    val clientName: String,
    val selectedCode: String,
    val selectedProfile: String,
    val status: TextView,
    val connectButton: Button,
    val disconnectButton: Button,
    val oauthToken: String,
) : Runnable {
    override fun run() {
        MainActivity.runMonitorVpnState(
            state,
            connected,
            activity,
            clientName,
            selectedCode,
            selectedProfile,
            status,
            connectButton,
            disconnectButton,
            oauthToken,
        )
    }
}
