package com.pelrovik.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import app.servers.VpnUtils;

/**
 * Quick Settings tile that toggles the tunnel.
 *
 * The tile paints optimistically at the tap; onStartListening repaints it
 * from VpnUtils.isVpnWanted.
 */
public final class ApexTile extends TileService {

    public final void paint(boolean want) {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(want ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(getString(R.string.app_name));
        try {
            tile.setIcon(Icon.createWithResource(this,
                    want ? R.drawable.ic_vpn : R.drawable.ic_vpn_off));
        } catch (Throwable ignored) {
            // a failed icon is not fatal -- keep the label
        }
        tile.updateTile();
        Log.i("Apex", "tile painted " + (want ? "ON" : "OFF"));
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        paint(VpnUtils.isVpnWanted(this));
    }

    @Override
    public void onClick() {
        super.onClick();

        // VPN consent cannot be asked for from a tile: only repaint.
        if (VpnService.prepare(this) != null) {
            Log.i("Apex", "tile: no VPN consent yet, nothing to do");
            paint(VpnUtils.isVpnWanted(this));
            return;
        }

        // Remember the requested state, then ask for the opposite of the one the tile shows.
        SharedPreferences prefs = getSharedPreferences("apex", MODE_PRIVATE);
        boolean want = !VpnUtils.isVpnWanted(this);
        prefs.edit().putBoolean("ui_want", want)
                .putLong("ui_want_at", System.currentTimeMillis())
                .apply();
        String action = want ? "com.pelrovik.vpn.TUNNEL_START" : "com.pelrovik.vpn.TUNNEL_STOP";
        try {
            startService(new Intent(this, VpnTunnelService.class).setAction(action));
            Log.i("Apex", "tile: " + action + " in place");
        } catch (Throwable t) {
            // The service start was refused: route the toggle through the activity.
            Log.i("Apex", "tile: direct start refused (" + t + "), using activity");
            Intent act = new Intent(this, ToggleActivity.class)
                    .setAction("com.pelrovik.vpn.TOGGLE")
                    .putExtra("src", "tile")
                    .putExtra("click", System.currentTimeMillis())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (Build.VERSION.SDK_INT >= 34) {
                // The PendingIntent overload exists from API 34 on.
                startActivityAndCollapse(PendingIntent.getActivity(this, 2, act,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(act);
            }
        }
        paint(want);
    }
}
