/*
 * Two-step runnable for VpnController: action 0 waits on the SlowDNS tunnel off the UI thread,
 * then posts action 1, which starts the OpenVPN connection on the UI thread.
 */
package app.servers;

import com.pelrovik.boltnetvpn.SlowDNSTunnel;

public final class TunnelStartTask implements Runnable {
    public final int action;
    public final VpnController controller;

    public final void run() {
        switch (this.action) {
            case 0: {
                VpnController controller = this.controller;
                SlowDNSTunnel tunnel = controller.slowDnsTunnel;
                if (tunnel != null) {
                    // The wait is skipped when no SlowDNS tunnel is set, so the connect step is
                    // posted at once.
                    tunnel.waitForLocal(8000);
                }

                // Hands off to action 1 so startVpnConnect runs on the activity's UI thread.
                controller.activity.runOnUiThread(new TunnelStartTask(controller, 1));
                return;
            }
            default:
                this.controller.startVpnConnect();
                return;
        }
    }

    public TunnelStartTask(VpnController controller, int action) {
        this.action = action;
        this.controller = controller;
    }
}
