/*
 * The ServiceConnection MainActivity binds OpenVPNService with. Once bound it fills the
 * controller's service, tunnel and bug server fields from the LocalBinder, gives the service a
 * ConfigProviderAdapter (the profile from the controller's profileSupplier) and attaches the
 * controller for events; when the service goes away the fields are cleared.
 */
package app.servers;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.openvpn.openvpn.OpenVPNService;

public final class EventRelay implements ServiceConnection {
    public final VpnController controller;

    public EventRelay(VpnController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        OpenVPNService.LocalBinder local = (OpenVPNService.LocalBinder) binder;
        VpnController controller = this.controller;
        OpenVPNService service = local.getService();
        controller.openVpnService = service;
        controller.udpTunnel = local.udpTunnel();
        controller.v2rayTunnel = local.v2rayTunnel();
        controller.slowDnsTunnel = local.slowDnsTunnel();
        controller.bugServer = local.bugServer();
        service.setConfigAdapter(new ConfigProviderAdapter(controller));
        service.client_attach(controller);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        VpnController controller = this.controller;
        controller.openVpnService = null;
        controller.udpTunnel = null;
        controller.v2rayTunnel = null;
        controller.slowDnsTunnel = null;
        controller.bugServer = null;
    }
}
