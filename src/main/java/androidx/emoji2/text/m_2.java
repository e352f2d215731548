/*
 * Follow-up posted on VpnTunnelService's main handler: code 1 starts the OpenVPN connection with
 * the saved credentials once the SlowDNS tunnel is up.
 */
package androidx.emoji2.text;

import com.pelrovik.vpn.VpnTunnelService;

public final class m_2 implements Runnable {
    public final VpnTunnelService service;
    public final String username;
    public final String password;
    public final int code;

    public m_2(VpnTunnelService service, String username, String password, int code) {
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
