/*
 * Worker step used by SlowDNS mode: it waits for the local tunnel end, then posts a follow-up
 * carrying the credentials onto the service's main handler.
 */
package app.servers;

import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.vpn.VpnTunnelService;

import net.openvpn.openvpn.OpenVPNService;

public final class TunnelWaitRunnable implements Runnable {
    public final String username;
    public final OpenVPNService.LocalBinder local;
    public final VpnTunnelService service;
    public final String password;

    public final void run() {
        int vpnInitial = VpnTunnelService.INITIAL_VALUE;
        // Any Throwable from the wait is ignored, so the follow-up is still posted when the tunnel
        // is missing or fails.
        try {
            SlowDNSTunnel st = this.local.slowDnsTunnel();
            if (st != null) {
                st.waitForLocal(8000);
            }
        } catch (Throwable ignored) {
        }

        VpnTunnelService svc = this.service;
        // Posts a StartConnectionTask with code 1, the service and both credentials, so the follow-up runs
        // on the service's main handler thread instead of this worker.
        svc.mainHandler.post(new StartConnectionTask(svc, this.username, this.password, 1));
    }

    public TunnelWaitRunnable(OpenVPNService.LocalBinder local, VpnTunnelService service, String username, String password) {
        this.local = local;
        this.service = service;
        this.username = username;
        this.password = password;
    }
}
