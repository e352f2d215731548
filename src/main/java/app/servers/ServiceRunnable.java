/*
 * Shutdown task for VpnTunnelService: action 0 only shuts the service down, and every other action
 * first refreshes the home-screen widgets through VpnUtils and then shuts down.
 */
package app.servers;

import com.pelrovik.vpn.ApexWidget;
import com.pelrovik.vpn.VpnTunnelService;

public final class ServiceRunnable implements Runnable {
    public final int action;
    public final VpnTunnelService service;

    public final void run() {
        int action = this.action;
        VpnTunnelService service = this.service;
        switch (action) {
            case 0: {
                int vpnInitial = VpnTunnelService.INITIAL_VALUE;
                service.shutdownService();
                return;
            }
            default: {
                int vpnInitial = VpnTunnelService.INITIAL_VALUE;
                int widgetInitial = ApexWidget.INITIAL_VALUE;
                // Widgets are refreshed before shutdown so the service is still present when they
                // are redrawn.
                VpnUtils.updateWidgets(service);
                service.shutdownService();
                return;
            }
        }
    }

    public ServiceRunnable(VpnTunnelService service, int action) {
        this.action = action;
        this.service = service;
    }
}
