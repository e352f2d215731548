/*
 * Listener for the OpenVPN engine's events, called on the UI thread by EventRunnable code 7.
 */
package app.servers;

import net.openvpn.openvpn.OpenVPNService;

public interface VpnState {
    void onVpnEvent(OpenVPNService.EventMsg event);
}
