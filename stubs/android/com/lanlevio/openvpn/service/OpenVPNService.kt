// Stand-in for the OpenVPN library's engine service (stubs/android, see README). It carries no
// traffic: it checks VPN consent, reads the profile, asks OpenVpnCreds for the credentials that
// auth-user-pass names and reports the resulting state to bound connections.
package com.lanlevio.openvpn.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.notification.R
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.log.OpenVPNLogger
import net.alrolin.ovpn3.ClientAPI_OpenVPNClient
import solutions.shieldnet.vpn.OpenVpnCreds

class OpenVPNService : VpnService() {
    private val listeners = mutableListOf<(ConnectionState) -> Unit>()
    private var state = ConnectionState.DISCONNECTED

    inner class StateBinder : Binder() {
        fun listen(listener: (ConnectionState) -> Unit) {
            listeners += listener
            listener(state)
        }
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else StateBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("ACTION_KEY")) {
            "ACTION_START_KEY" -> start(intent.getSerializableExtra("CONFIGURATION_KEY") as OpenVPNConfig)
            "ACTION_STOP_KEY" -> {
                report(ConnectionState.DISCONNECTED)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun start(config: OpenVPNConfig) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("openvpn", "OpenVPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            1,
            Notification.Builder(this, "openvpn").setSmallIcon(R.drawable.ic_key).setContentTitle(config.name).build(),
        )
        OpenVPNLogger.d(TAG, "start ${config.name}")
        if (prepare(this) != null) {
            report(ConnectionState.PERMISSION_NOT_GRANTED)
            return
        }
        val client = ClientAPI_OpenVPNClient()
        val needsCreds = Regex("""(?m)^auth-user-pass\b""").containsMatchIn(config.file)
        if (needsCreds) OpenVpnCreds.provide(client, config.file)
        val hasRemote = Regex("""(?m)^remote\s+\S+""").containsMatchIn(config.file)
        if (hasRemote && (!needsCreds || client.credentials() != null)) {
            report(ConnectionState.CONNECTED)
        } else {
            OpenVPNLogger.e(TAG, "profile without remote or credentials")
            report(ConnectionState.DISCONNECTED)
        }
    }

    private fun report(newState: ConnectionState) {
        state = newState
        OpenVPNLogger.d(TAG, "state ${newState.name}")
        listeners.toList().forEach { it(newState) }
    }

    companion object {
        private const val TAG = "OpenVPNService"

        fun stopService(context: Context) {
            context.stopService(Intent(context, OpenVPNService::class.java))
        }
    }
}
