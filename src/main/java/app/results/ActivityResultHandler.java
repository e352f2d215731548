/*
 * Result callback by code; 4 is the VPN consent that VpnController.prepareVpn asked for. Granted,
 * the pending connect goes on: the picked tweak's side tunnel (mode 6 UDP, 7 V2Ray) when one was
 * pending, SlowDNS then OpenVPN for mode 9, else the OpenVPN connect. Refused, the connect fails.
 */
package app.results;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.servers.ConnectionConfig;
import app.servers.TunnelStartTask;
import app.servers.VpnController;

import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.V2RayTunnel;
import com.pelrovik.vpn.MainActivity;

import kotlin.collections.CollectionsKt;

public final class ActivityResultHandler implements ActivityResultCallback {
    public final int code;
    public final VpnController controller;

    public ActivityResultHandler(int code, VpnController controller) {
        this.code = code;
        this.controller = controller;
    }

    @Override
    public void onActivityResult(Object result) {
        VpnController controller = this.controller;
        if (((ActivityResult) result).getResultCode() != Activity.RESULT_OK) {
            controller.activity.onConnectFailed("VPN permission refused.");
            return;
        }
        MainActivity activity = controller.activity;
        ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(activity.tweakList, activity.pickTweakIndex());
        int mode = tweak != null ? tweak.config.optInt("connection_mode", 0) : 0;
        if (mode == 9) {
            // SlowDNS: its local tunnel first, then OpenVPN through it, as connect() does
            SlowDNSTunnel slowDns = controller.slowDnsTunnel;
            if (slowDns != null) {
                slowDns.start();
            }
            new Thread(new TunnelStartTask(controller, 0)).start();
            return;
        }
        if (!controller.pendingCustomTunnel) {
            controller.startVpnConnect();
            return;
        }
        controller.pendingCustomTunnel = false;
        if (mode == 6) {
            UDPTunnel udp = controller.udpTunnel;
            if (udp != null) {
                udp.start();
            }
        } else if (mode == 7) {
            V2RayTunnel v2ray = controller.v2rayTunnel;
            if (v2ray != null) {
                v2ray.start();
            }
        }
    }
}
