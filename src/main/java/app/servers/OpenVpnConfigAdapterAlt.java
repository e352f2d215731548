/*
 * OpenVPN config adapter for the default connection modes; like OpenVpnConfigAdapter, it rebuilds
 * the profile on every config() call through TunnelProfileBuilder.buildProfile and keeps no
 * resources to release.
 */
package app.servers;

import android.content.Context;

import com.pelrovik.boltnetvpn.BugServer;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import net.openvpn.openvpn.OpenVPNService;

public final class OpenVpnConfigAdapterAlt implements OpenVPNService.ConfigAdapter {
    public final Context context;
    public final ArrayList hosts;
    public final ArrayList ports;
    public final BugServer bugServer;

    public String config() {
        Random random = TunnelProfileBuilder.random;
        Context context = this.context;
        // A null context fails here at request time, not in the constructor.
        Objects.requireNonNull(context);
        return TunnelProfileBuilder.buildProfile(context, this.hosts, this.ports, this.bugServer);
    }

    public void closeResources() {
    }

    public OpenVpnConfigAdapterAlt(Context context, ArrayList hosts, ArrayList ports, BugServer bugServer) {
        this.context = context;
        this.hosts = hosts;
        this.ports = ports;
        this.bugServer = bugServer;
    }
}
