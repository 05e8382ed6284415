/*
 * Brings one WireGuard tunnel up or down through a lazily created Go backend. connect applies the
 * split-tunnel settings to the profile text, parses it and raises the tunnel. waitForHandshake
 * polls statistics and needs a successful connect first. disconnect lowers the tunnel and forgets
 * it but keeps the backend.
 */
package solutions.shieldnet.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

internal object EmbeddedWireGuard {
    private var backend: GoBackend? = null
    private var activeTunnel: ShieldNetTunnel? = null

    @Synchronized
    fun connect(context: Context, profile: String): String {
        // The backend and tunnel object are created once and reused by later connects.
        val selectedBackend = backend ?: GoBackend(context.applicationContext).also { backend = it }
        val tunnel = activeTunnel ?: ShieldNetTunnel().also { activeTunnel = it }
        val splitTunnelProfile = SplitTunnelSettings.applyToWireGuardProfile(context, profile)
        val config = Config.parse(BufferedReader(StringReader(splitTunnelProfile)))
        val state = selectedBackend.setState(tunnel, Tunnel.State.UP, config)
        if (state != Tunnel.State.UP) {
            // A failed start clears the tunnel, so waitForHandshake returns false, and then an
            // IllegalStateException is thrown.
            activeTunnel = null
            error("WireGuard nao ficou ativo")
        }
        return "VPN ligada"
    }

    fun waitForHandshake(timeoutMs: Long = 15_000): Boolean {
        val selectedBackend = backend ?: return false
        val tunnel = activeTunnel ?: return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val stats = selectedBackend.getStatistics(tunnel)
            // Returns true as soon as any peer reports a handshake time above zero. With one check
            // per second, 15000 ms allows about 15 checks.
            if (stats.peers().any { key -> (stats.peer(key)?.latestHandshakeEpochMillis() ?: 0L) > 0L }) {
                return true
            }
            Thread.sleep(1_000)
        }
        return false
    }

    @Synchronized
    fun disconnect(): String {
        // Returns early if connect never succeeded or the tunnel was already cleared.
        val selectedBackend = backend ?: return "WireGuard ja estava desligado"
        val tunnel = activeTunnel ?: return "WireGuard ja estava desligado"
        selectedBackend.setState(tunnel, Tunnel.State.DOWN, null)
        activeTunnel = null
        return "WireGuard desligado"
    }

    private class ShieldNetTunnel : Tunnel {
        override fun getName(): String = "shieldnet"

        override fun onStateChange(newState: Tunnel.State) = Unit
    }
}
