/*
 * Runs once the OpenVPN service binder is available and starts the tunnel chosen by
 * connection_mode in the settings JSON. Mode 6 starts a UDP tunnel, mode 7 a VLESS tunnel over
 * V2Ray, and mode 9 sets up a SlowDNS tunnel and then connects OpenVPN from a worker thread. Any
 * other mode installs a config adapter and connects at once.
 */
package app.servers;

import android.content.Context;
import android.provider.Settings;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.Encryption;
import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.V2RayTunnel;
import com.pelrovik.vpn.VpnTunnelService;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONObject;

public final class ServiceBindCallback implements Function1 {
    public final VpnTunnelService service;
    public final String username;
    public final ConnectionConfig config;
    public final String password;
    public final ArrayList profileNames;
    public final ArrayList profileStates;

    public final Object invoke(Object value) {
        OpenVPNService.LocalBinder local = (OpenVPNService.LocalBinder)value;
        int vpnInitial = VpnTunnelService.INITIAL_VALUE;
        ConnectionConfig connectionConfig = this.config;
        JSONObject settings = connectionConfig.config;
        // A missing or non-numeric connection_mode gives 0, which takes the default branch.
        int mode = settings.optInt("connection_mode", 0);
        VpnTunnelService tunnelService = this.service;
        String user = this.username;
        String pass = this.password;
        switch (mode) {
            case 6:
                // A null device id becomes an empty string, so the auth string still has three
                // parts.
                String deviceId = Settings.Secure.getString(tunnelService.getContentResolver(), "android_id");
                if (deviceId == null) {
                    deviceId = "";
                }

                UDPTunnel udp = local.udpTunnel();
                if (udp != null) {
                    // The UDP auth string is user, MD5 of the password and device id joined by
                    // colons; with user alice and no device id it is alice, a colon, the hash and
                    // a trailing colon.
                    udp.setAuthStr(String.format("%s:%s:%s", Arrays.copyOf(new Object[]{user, Encryption.md5(pass), deviceId}, 3)));
                }

                // The binder is asked again rather than reusing the first result, and each null
                // result is skipped without error.
                udp = local.udpTunnel();
                if (udp != null) {
                    udp.start();
                }
                break;
            case 7:
                V2RayTunnel vless = local.v2rayTunnel();
                if (vless != null) {
                    // Missing keys fall back to port 443 and path /; server, uuid, host and sni
                    // become empty strings through optString.
                    vless.setVless(settings.optString("vless_server"), settings.optInt("vless_port", 443), settings.optString("vless_uuid"), settings.optString("vless_path", "/"), settings.optString("vless_host"), settings.optString("vless_sni"));
                }

                vless = local.v2rayTunnel();
                if (vless != null) {
                    vless.start();
                }
                break;
            case 9:
                ArrayList ports = this.profileNames;
                ArrayList creds = this.profileStates;
                Context context = tunnelService.getApplicationContext();
                BugServer bugServer = local.bugServer();
                OpenVPNService openVpnService = local.getService();
                if (openVpnService != null) {
                    // profileNames is passed as the adapter's hosts list and profileStates as its
                    // ports list.
                    openVpnService.setConfigAdapter(new OpenVpnConfigAdapter(context, ports, creds, bugServer));
                }

                SlowDNSTunnel slowDNSTunnel = local.slowDnsTunnel();
                if (slowDNSTunnel != null) {
                    // The resolver is set before start so the tunnel starts with it.
                    slowDNSTunnel.setResolver(settings.optString("slowdns_resolver", ""));
                }

                slowDNSTunnel = local.slowDnsTunnel();
                if (slowDNSTunnel != null) {
                    slowDNSTunnel.start();
                }

                // The worker thread waits for SlowDNS locally and then posts the OpenVPN
                // connection, keeping the wait off the calling thread.
                Thread thread = new Thread((new TunnelWaitRunnable(local, tunnelService, user, pass)));
                thread.start();
                break;
            default:
                ports = this.profileNames;
                creds = this.profileStates;
                context = tunnelService.getApplicationContext();
                bugServer = local.bugServer();
                openVpnService = local.getService();
                if (openVpnService != null) {
                    // Same wiring as mode 9 but with the Alt adapter and no side tunnel, so the
                    // connection starts straight away.
                    openVpnService.setConfigAdapter(new OpenVpnConfigAdapterAlt(context, ports, creds, bugServer));
                }

                tunnelService.startConnection(user, pass);
        }

        return Unit.INSTANCE;
    }

    public ServiceBindCallback(ConnectionConfig config, VpnTunnelService service, String username, String password, ArrayList profileNames, ArrayList profileStates) {
        this.config = config;
        this.service = service;
        this.username = username;
        this.password = password;
        this.profileNames = profileNames;
        this.profileStates = profileStates;
    }
}
