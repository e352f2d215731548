/*
 * VpnTunnelService's connection to OpenVPNService: keeps the bound service, attaches the service
 * as its event receiver and runs the callback (ServiceBindCallback) with the binder.
 */
package servers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelrovik.vpn.VpnTunnelService;

import kotlin.jvm.functions.Function1;

import net.openvpn.openvpn.OpenVPNService;

public final class TunnelConnection implements ServiceConnection {
    public final VpnTunnelService service;
    public final Function1 callback;

    public TunnelConnection(VpnTunnelService service, Function1 callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        OpenVPNService.LocalBinder local = (OpenVPNService.LocalBinder) binder;
        OpenVPNService vpn = local.getService();
        service.vpnService = vpn;
        vpn.client_attach(service);
        if (callback != null) callback.invoke(local);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service.vpnService = null;
    }
}
