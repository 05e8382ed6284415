/*
 * VpnService subclass whose start command returns START_STICKY. This asks the system to recreate
 * the service after killing it, possibly with a null intent.
 */
package solutions.shieldnet.vpn

import android.content.Intent
import android.net.VpnService

class ShieldNetVpnService : VpnService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val protocol = intent?.getStringExtra("protocol") ?: "wireguard"
        val region = intent?.getStringExtra("region") ?: "auto"
        return START_STICKY
    }
}
