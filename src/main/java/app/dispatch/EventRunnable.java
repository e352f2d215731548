/*
 * One event handed to the thread that handles it, by code: 4 a side tunnel's state (UDP, V2Ray)
 * on MainActivity, handled as ActivityEventHandler 5 handles OpenVPN's events; 5 a message shown on
 * MainActivity; 6 the reach probe, run on its own thread, whose outcome is posted on the handler
 * (ok: reported and the carrier brand learned; no answer: reported, then a decoy roll, else a brand
 * failover, else a server failover; a probe of an earlier attempt is ignored); 7 an OpenVPN event
 * to the controller (connected, then its vpnState); 8 an OpenVPN event to VpnTunnelService, whose
 * job ends once the connect succeeds, fails or the VPN is down.
 */
package app.dispatch;

import android.os.Handler;
import android.widget.Toast;

import app.probe.ReachProbe;
import app.servers.ServiceRunnable;
import app.servers.VpnController;
import app.servers.VpnState;
import app.servers.VpnUtils;

import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.VpnTunnelService;

import net.openvpn.openvpn.OpenVPNService;

public final class EventRunnable implements Runnable {
    public final Object first;
    public final int code;
    public final Object second;

    public EventRunnable(Object first, int code, Object second) {
        this.first = first;
        this.code = code;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.code) {
            case 4: {
                MainActivity activity = (MainActivity) this.second;
                switch ((UDPTunnelStatus.TunnelState) this.first) {
                    case CONNECTING:
                        activity.setLockIcon("icon_lock_connecting", false);
                        break;
                    case CONNECTED:
                        activity.markConnected();
                        break;
                    case DISCONNECTED:
                        activity.resetLockIcon();
                        break;
                    case AUTHENTICATION_FAILED:
                        activity.onConnectFailed("Wrong username or password.");
                        break;
                }
                break;
            }
            case 5:
                Toast.makeText((MainActivity) this.first, (String) this.second, Toast.LENGTH_LONG).show();
                break;
            case 6: {
                Handler handler = (Handler) this.first;
                ReachProbe probe = (ReachProbe) this.second;
                boolean ok = probe.reach();
                handler.post(() -> {
                    MainActivity activity = probe.activity;
                    if (probe.attempt != activity.connectAttempts) {
                        return;
                    }
                    if (ok) {
                        activity.reportConnection("reach ok", true);
                        activity.learnBrand();
                    } else {
                        activity.reportConnection("no internet", false);
                        // A connect the user has stopped fails nothing over.
                        if (!activity.stopRequested && !activity.tryDecoyRoll() && !activity.failoverBrand()) {
                            activity.failoverServer();
                        }
                    }
                });
                break;
            }
            case 7: {
                VpnController controller = (VpnController) this.first;
                OpenVPNService.EventMsg event = (OpenVPNService.EventMsg) this.second;
                controller.connected = "CONNECTED".equals(event.name);
                VpnState state = controller.vpnState;
                if (state != null) {
                    state.onVpnEvent(event);
                }
                break;
            }
            case 8: {
                VpnTunnelService service = (VpnTunnelService) this.first;
                String name = ((OpenVPNService.EventMsg) this.second).name;
                if ("CONNECTED".equals(name) || "AUTH_FAILED".equals(name) || "CONNECTION_FAILED".equals(name)
                        || "DISCONNECTED".equals(name)) {
                    VpnUtils.getPrefs(service).edit().remove("ui_want_at").apply();
                    new ServiceRunnable(service, 1).run();
                }
                break;
            }
            default:
                break;
        }
    }
}
