/*
 * Follow-up posted on VpnTunnelService's main handler: code 1 starts the OpenVPN connection with
 * the saved credentials once the SlowDNS tunnel is up.
 */
package app.servers;

import com.pelrovik.vpn.VpnTunnelService;

public final class StartConnectionTask implements Runnable {
    public final VpnTunnelService service;
    public final String username;
    public final String password;
    public final int code;

    public StartConnectionTask(VpnTunnelService service, String username, String password, int code) {
        this.service = service;
        this.username = username;
        this.password = password;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 1) service.startConnection(username, password);
    }
}
