// Stand-in for the OpenVPN library's profile holder (stubs/android, see README).
package com.lanlevio.openvpn.configuration

import java.io.Serializable

data class OpenVPNConfig(
    val name: String,
    val file: String,
) : Serializable
