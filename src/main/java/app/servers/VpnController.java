/*
 * Coordinates the app's VPN session from the main activity. prepareVpn gets the system VPN
 * permission, startVpnConnect builds a CONNECT intent for OpenVPNService with credentials from
 * connectSupplier and attaches itself as the event receiver, and stopTunnels stops each side
 * tunnel and then sends DISCONNECT. Service events come in on event() and are moved to the UI
 * thread. The tunnel, service and supplier fields are all nullable and checked on each use.
 */
package app.servers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.dispatch.EventRunnable;
import app.results.ActivityResultHandler;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.boltnetvpn.V2RayTunnel;
import com.pelrovik.vpn.MainActivity;

import kotlin.Pair;

import net.openvpn.openvpn.OpenVPNService;

public final class VpnController implements OpenVPNService.EventReceiver {
    public OpenVPNService openVpnService;
    public SlowDNSTunnel slowDnsTunnel;
    public V2RayTunnel v2rayTunnel;
    public BugServer bugServer;
    public ValueSupplier connectSupplier;
    public ValueSupplier profileSupplier;
    public UDPTunnel udpTunnel;
    public boolean connected;
    public boolean pendingCustomTunnel;
    public VpnState vpnState;
    public final MainActivity activity;
    public final ActivityResultLauncher permissionLauncher;
    public final EventRelay eventRelay;

    /**
     * True when the OpenVPN service reports itself active or the UDP tunnel status says connected,
     * so a UDP-only session counts as active without a bound service.
     */
    public final boolean isVpnActive() {
        OpenVPNService service = this.openVpnService;
        return service != null && service.is_active() || UDPTunnelStatus.isConnected();
    }

    /**
     * Returns true when permission is already held, and null when a permission prompt was launched
     * or could not be shown, so callers must treat null as not ready yet.
     */
    public final Boolean prepareVpn() {
        MainActivity context = this.activity;
        Intent vpnIntent = VpnService.prepare((Context)context);
        if (vpnIntent == null) {
            return true;
        } else {
            try {
                // The prompt result goes to the ActivityResultHandler registered with this
                // launcher in the constructor.
                this.permissionLauncher.launch(vpnIntent);
            } catch (Exception e) {
                Toast.makeText(context, "This device does not support the VPN service.", 1).show();
            }
            return null;
        }
    }

    /**
     * Does nothing when connectSupplier is null; its result's first and second are used as username
     * and password.
     */
    public final void startVpnConnect() {
        ValueSupplier supplier = this.connectSupplier;
        if (supplier != null) {
            Pair creds = (Pair)supplier.invoke();
            String user = (String)creds.getFirst();
            String pass = (String)creds.getSecond();
            Intent intent = (new Intent((Context)this.activity, OpenVPNService.class)).setAction("net.openvpn.openvpn.CONNECT");
            String profileName = "UNDEFINED_PROFILE";
            OpenVPNService.ProfileList profiles;
            try {
                OpenVPNService service = this.openVpnService;
                profiles = service != null ? service.get_profile_list() : null;
            } catch (Exception e) {
                profiles = null;
            }

            // Profile choice: exactly one profile uses its name, two or more give UNBOUND_PROFILE,
            // and zero profiles, a null service or a failed lookup keep UNDEFINED_PROFILE. For
            // example, a list holding only a profile named home sends home.
            if (profiles != null) {
                if (profiles.size() == 1) {
                    profileName = profiles.get(0).get_name();
                } else if (profiles.size() > 1) {
                    profileName = "UNBOUND_PROFILE";
                }
            }

            intent = intent.putExtra("net.openvpn.openvpn.PROFILE", profileName).putExtra("net.openvpn.openvpn.GUI_VERSION", "1.1.27").putExtra("net.openvpn.openvpn.PROXY_NAME", "null").putExtra("net.openvpn.openvpn.PROXY_USERNAME", (String)null).putExtra("net.openvpn.openvpn.PROXY_PASSWORD", (String)null).putExtra("net.openvpn.openvpn.PROXY_ALLOW_CREDS_DIALOG", true).putExtra("net.openvpn.openvpn.SERVER", (String)null).putExtra("net.openvpn.openvpn.PROTO", (String)null).putExtra("net.openvpn.openvpn.IPv6", (String)null).putExtra("net.openvpn.openvpn.CONN_TIMEOUT", (String)null).putExtra("net.openvpn.openvpn.USERNAME", user).putExtra("net.openvpn.openvpn.PASSWORD", pass).putExtra("net.openvpn.openvpn.CACHE_PASSWORD", false).putExtra("net.openvpn.openvpn.PK_PASSWORD", (String)null).putExtra("net.openvpn.openvpn.RESPONSE", (String)null).putExtra("net.openvpn.openvpn.EPKI_ALIAS", (String)null).putExtra("net.openvpn.openvpn.COMPRESSION_MODE", (String)null);
            OpenVPNService service = this.openVpnService;
            if (service != null) {
                // The controller is attached before the service is started, so connection events
                // reach event() from the start.
                service.client_attach((OpenVPNService.EventReceiver)this);
            }

            this.activity.startService(intent);
        }
    }

    /**
     * The flags argument is used as the request code of the PendingIntent, which reopens the
     * activity with its current intent.
     */
    public PendingIntent get_configure_intent(int flags) {
        Activity activity = (Activity)this.activity;
        // 67108864 is PendingIntent.FLAG_IMMUTABLE
        PendingIntent pendingIntent = PendingIntent.getActivity((Context)activity, flags, activity.getIntent(), 67108864);
        return pendingIntent;
    }

    public void log(OpenVPNService.LogMsg msg) {
    }

    /**
     * Stops the UDP and V2Ray tunnels, then SlowDNS with its errors swallowed so the later steps
     * still run, then the bug server, and always ends by sending DISCONNECT with STOP set, even
     * when no tunnel was running.
     */
    public final void stopTunnels() {
        UDPTunnel udp = this.udpTunnel;
        if (udp != null) {
            udp.abort();
        }

        V2RayTunnel v2ray = this.v2rayTunnel;
        if (v2ray != null) {
            v2ray.abort();
        }

        try {
            SlowDNSTunnel slowDns = this.slowDnsTunnel;
            if (slowDns != null) {
                slowDns.stop();
            }
        } catch (Exception e) {
        }

        BugServer server = this.bugServer;
        if (server != null) {
            server.stop();
        }

        Context context = (Context)this.activity;
        context.startService(((new Intent(context, OpenVPNService.class)).setAction("net.openvpn.openvpn.DISCONNECT")).putExtra("net.openvpn.openvpn.STOP", true));
    }

    public VpnController(MainActivity activity) {
        this.activity = activity;
        // The permission launcher is registered once here, with ActivityResultHandler code 4 bound
        // to this controller.
        this.permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(4, this));
        this.eventRelay = new EventRelay(this);
    }

    /**
     * Each event is wrapped in an EventRunnable with code 7 and run on the UI thread, whatever
     * thread delivered it.
     */
    public void event(OpenVPNService.EventMsg msg) {
        MainActivity mainActivity = this.activity;
        EventRunnable task = new EventRunnable(this, 7, msg);
        mainActivity.runOnUiThread(task);
    }
}
