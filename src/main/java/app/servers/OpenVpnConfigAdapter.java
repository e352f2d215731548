/*
 * OpenVPN config adapter used by SlowDNS mode: each config() call rebuilds the profile text
 * through TunnelProfileBuilder.buildProfile from the stored context, host and port lists and bug
 * server, and nothing is cached.
 */
package app.servers;

import android.content.Context;

import com.pelrovik.boltnetvpn.BugServer;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import net.openvpn.openvpn.OpenVPNService;

public final class OpenVpnConfigAdapter implements OpenVPNService.ConfigAdapter {
    public final Context context;
    public final ArrayList hosts;
    public final ArrayList ports;
    public final BugServer bugServer;

    public String config() {
        Random random = TunnelProfileBuilder.random;
        Context context = this.context;
        // A null context fails here, on the first config request, not when the adapter is built.
        Objects.requireNonNull(context);
        return TunnelProfileBuilder.buildProfile(context, this.hosts, this.ports, this.bugServer);
    }

    public void closeResources() {
    }

    public OpenVpnConfigAdapter(Context context, ArrayList hosts, ArrayList ports, BugServer bugServer) {
        this.context = context;
        this.hosts = hosts;
        this.ports = ports;
        this.bugServer = bugServer;
    }
}
