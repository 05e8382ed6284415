// Stand-in for the OpenVPN library's connection state (stubs/android, see README).
package com.lanlevio.basevpn.state

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    PERMISSION_NOT_GRANTED,
}
