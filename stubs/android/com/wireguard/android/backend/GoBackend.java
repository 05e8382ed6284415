// Stand-in for WireGuard's GoBackend (stubs/android, see README): the real one needs a native Go
// library built for Android. It checks VPN consent, keeps the Config of the tunnel it brings up and
// reports the time the tunnel came up as each peer's latest handshake.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;

public final class GoBackend {
  private final Context context;
  private Config running;
  private long upSince;

  public GoBackend(Context context) {
    this.context = context;
  }

  public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws BackendException {
    // Tunnel.State.TOGGLE leaves the tunnel as it is in this stub, unlike WireGuard's GoBackend,
    // which flips it between up and down.
    if (state == Tunnel.State.UP) {
      if (VpnService.prepare(context) != null) {
        throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
      }
      running = config;
      upSince = System.currentTimeMillis();
    } else if (state == Tunnel.State.DOWN) {
      running = null;
    }
    Tunnel.State now = running == null ? Tunnel.State.DOWN : Tunnel.State.UP;
    tunnel.onStateChange(now);
    return now;
  }

  public Statistics getStatistics(Tunnel tunnel) {
    Statistics stats = new Statistics();
    if (running != null) {
      for (Peer peer : running.getPeers()) {
        stats.add(peer.getPublicKey(), 0, 0, upSince);
      }
    }
    return stats;
  }
}
