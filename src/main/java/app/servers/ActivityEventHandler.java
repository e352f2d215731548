/*
 * MainActivity's callbacks by code. As a Runnable: 0, 2 and 4 (the lists were downloaded again on
 * opening, after connecting, after a data-SIM change) reload the cached lists, pick the tweak and
 * server and redraw their rows, 0 and 4 first choosing the carrier's tweak and then measuring the
 * servers, as opening does; 1 (the update button) does the same as 2 and says so. Code 5 is the
 * controller's VpnState: each OpenVPN event moves the lock icon and the connect flow.
 */
package app.servers;

import android.widget.Toast;

import com.pelrovik.vpn.MainActivity;

import net.openvpn.openvpn.OpenVPNService;

public final class ActivityEventHandler implements Runnable, VpnState {
    public final int code;
    public final MainActivity activity;

    public ActivityEventHandler(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        activity.loadServerLists();
        if (this.code == 0 || this.code == 4) {
            activity.autoSelectCarrier();
        }
        activity.pickTweakIndex();
        activity.pickServerIndex();
        activity.refreshViews();
        if (this.code == 0 || this.code == 4) {
            activity.probeSni();
        }
        if (this.code == 1) {
            Toast.makeText(activity, "Lists updated", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVpnEvent(OpenVPNService.EventMsg event) {
        MainActivity activity = this.activity;
        switch (event.name) {
            case "CONNECTING":
                activity.setLockIcon("icon_lock_connecting", false);
                break;
            case "CONNECTED":
                activity.markConnected();
                break;
            case "DISCONNECTED":
                activity.resetLockIcon();
                break;
            case "AUTH_FAILED":
                activity.onConnectFailed("Wrong username or password.");
                break;
            case "CONNECTION_FAILED":
                activity.onConnectFailed(event.info);
                break;
            default:
                break;
        }
    }
}
