// Stand-in for the OpenVPN library's service connection (stubs/android, see README): binds to
// OpenVPNService and hands each state it reports to the callback.
package com.lanlevio.openvpn.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.openvpn.service.OpenVPNService

class OpenVPNConnection(
    private val context: Context,
    private val onState: (ConnectionState) -> Unit,
) {
    private var serviceConnection: ServiceConnection? = null

    fun bindService(autoCreate: Boolean) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                (service as? OpenVPNService.StateBinder)?.listen(onState)
            }

            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }
        val flags = if (autoCreate) Context.BIND_AUTO_CREATE else 0
        if (context.bindService(Intent(context, OpenVPNService::class.java), connection, flags)) {
            serviceConnection = connection
        }
    }

    fun clear() {
        serviceConnection?.let { runCatching { context.unbindService(it) } }
        serviceConnection = null
    }

    fun stopServiceIfNeed() {
        clear()
        OpenVPNService.stopService(context)
    }
}
