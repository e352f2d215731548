package com.pelrovik.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.servers.VpnUtils;

/** Starts or stops the tunnel for the tile when the tile may not start the service itself. */
public final class ToggleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean want = VpnUtils.getPrefs(this).getBoolean("ui_want", false);
        String action = want ? "com.pelrovik.vpn.TUNNEL_START" : "com.pelrovik.vpn.TUNNEL_STOP";
        startService(new Intent(this, VpnTunnelService.class).setAction(action));
        finish();
    }
}
