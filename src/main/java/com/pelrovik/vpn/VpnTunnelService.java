/*
 * Starts or stops the OpenVPN tunnel without any UI, then stops itself. A start reads the saved
 * user and password and the cached tweak and server lists, picks an enabled tweak, arms a
 * 40-second timeout and binds to OpenVPNService with a ServiceBindCallback. A stop sends a
 * disconnect to OpenVPNService, arms a 4-second timeout and binds without a callback. Every path
 * ends in shutdownService, which cancels the timeout, detaches from and unbinds the VPN service,
 * and stops this service.
 */
package com.pelrovik.vpn;

import app.dispatch.EventRunnable;

import kotlin.text.StringsKt;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.pelrovik.boltnetvpn.Encryption;

import java.util.ArrayList;

import app.servers.ConnectionConfig;
import app.servers.DecoyPool;
import app.servers.ServerPicker;
import app.servers.ServiceBindCallback;
import app.servers.ServiceRunnable;
import servers.TunnelConnection;
import app.servers.VpnUtils;

import net.openvpn.openvpn.OpenVPNService;

import kotlin.collections.CollectionsKt;

/**
 * Headless toggle service: starts or stops the OpenVPN tunnel from the
 * stored credentials and cached lists, then shuts itself down.
 */
public final class VpnTunnelService extends Service implements OpenVPNService.EventReceiver {
    public static final int INITIAL_VALUE = 0;

    /**
     * Non-null only while a bind is in progress or held; bindVpnService and the teardown code both
     * test it.
     */
    public TunnelConnection serviceConnection;
    public OpenVPNService vpnService;
    /**
     * Updated on every start command, so stopSelf in shutdownService uses the newest id.
     */
    public int lastStartId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted with a delay on mainHandler for both start and stop, and removed again in
     * shutdownService and onDestroy.
     */
    public final ServiceRunnable timeoutTask = new ServiceRunnable(this, 0);

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or an unknown action reaches the shutdownService call at the end.
        String action = intent != null ? intent.getAction() : null;
        if ("com.pelrovik.vpn.TUNNEL_START".equals(action)) {
            // the credentials come from our own prefs
            SharedPreferences prefs = VpnUtils.getPrefs(this);
            String savedUser = prefs.getString("user", "");
            String user = savedUser == null ? "" : StringsKt.trim(savedUser).toString();
            String savedPass = prefs.getString("pass", "");
            String pass = savedPass == null ? "" : StringsKt.trim(savedPass).toString();
            // Saved values are trimmed first, so whitespace-only credentials also end the service.
            if (user.isEmpty() || pass.isEmpty()) { shutdownService(); return START_NOT_STICKY; }
            ArrayList tweaks = VpnUtils.loadTweaks(this);
            ArrayList servers = VpnUtils.loadServers(this);
            // Both lists come from cache; if either is empty, nothing is attempted.
            if (tweaks.isEmpty() || servers.isEmpty()) {
                Log.i("Apex", "widget connect: no list cached yet");
                shutdownService();
                return START_NOT_STICKY;
            }
            int chosen = ServerPicker.pickTweak(this, tweaks);
            // getOrNull turns an out-of-range index from pickTweak into null, which the next check
            // treats like a disabled tweak.
            ConnectionConfig pick = (ConnectionConfig) CollectionsKt.getOrNull(tweaks, chosen);
            if (pick == null || !pick.enabled) {
                Log.i("Apex", "widget connect: no tweak selected");
                shutdownService();
                return START_NOT_STICKY;
            }
            String curHost = pick.config.optString("proxy_host", "");
            // An empty proxy_host is the default, and in that case nothing is added to DecoyPool.
            if (!curHost.isEmpty()) DecoyPool.addHost(curHost);
            // give up if the connect has not finished in time
            mainHandler.postDelayed(timeoutTask, 40000);
            bindVpnService(new ServiceBindCallback(pick, this, user, pass, tweaks, servers));
            return START_NOT_STICKY;
        }
        if ("com.pelrovik.vpn.TUNNEL_STOP".equals(action)) {
            startService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.DISCONNECT").putExtra("net.openvpn.openvpn.STOP", true));
            mainHandler.postDelayed(timeoutTask, 4000);
            // The bind for a stop passes a null callback.
            bindVpnService(null);
            return START_NOT_STICKY;
        }
        // Any other action, or a null intent, just ends the service.
        shutdownService();
        return START_NOT_STICKY;
    }

    // Binds to OpenVPNService once; a failed bind ends this service.
    public void bindVpnService(ServiceBindCallback callback) {
        // A second start command that arrives while a connection object exists is ignored, along
        // with its callback.
        if (serviceConnection != null) return;
        serviceConnection = new TunnelConnection(this, callback);
        try {
            Intent i = new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND");
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.i("Apex", "widget bind failed: " + t);
            // shutdownService sees the non-null connection and tries to unbind it, with any error
            // from that swallowed.
            shutdownService();
        }
    }

    // The password travels MD5-hashed together with the device id.
    public void startConnection(String user, String pass) {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty string, so the password extra then ends in a bare
        // colon.
        if (deviceId == null) deviceId = "";
        // The PASSWORD extra is the MD5 of the saved password, a colon and the raw device id;
        // unlike LoginActivity, the device id is not hashed here.
        startService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.CONNECT")
                    .putExtra("net.openvpn.openvpn.PROFILE", "apexvpn")
                    .putExtra("net.openvpn.openvpn.GUI_VERSION", "1.1.27")
                    .putExtra("net.openvpn.openvpn.PROXY_NAME", "null")
                    .putExtra("net.openvpn.openvpn.USERNAME", user)
                    .putExtra("net.openvpn.openvpn.PASSWORD", Encryption.md5(pass) + ":" + deviceId)
                    .putExtra("net.openvpn.openvpn.CACHE_PASSWORD", false)
                    .putExtra("net.openvpn.openvpn.PROXY_ALLOW_CREDS_DIALOG", true));
    }

    public void shutdownService() {
        // Each teardown step is guarded and swallows its own errors, so a failed detach or unbind
        // still reaches stopSelf.
        mainHandler.removeCallbacks(timeoutTask);
        try {
            if (vpnService != null) vpnService.client_detach(this);
        } catch (Throwable ignored) {
        }
        vpnService = null;
        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Throwable ignored) {
            }
        }
        serviceConnection = null;
        // stopSelf with a start id does nothing if a newer start command has arrived since that id
        // was recorded.
        stopSelf(lastStartId);
    }

    // Events are handled on the main thread.
    @Override public void event(OpenVPNService.EventMsg ev) {
        // Each event is posted to the main looper, so handling never runs on the thread that
        // delivered it.
        mainHandler.post(new EventRunnable(this, 8, ev));
    }
    @Override
    public void log(OpenVPNService.LogMsg l) {
    }

    @Override
    public PendingIntent get_configure_intent(int code) {
        // The configure intent opens LoginActivity; FLAG_IMMUTABLE keeps the receiver from
        // changing the wrapped intent.
        return PendingIntent.getActivity(this, code, new Intent(this, LoginActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Repeats shutdownService's teardown without calling stopSelf, for when the system destroys
     * the service directly.
     */
    @Override public void onDestroy() { mainHandler.removeCallbacks(timeoutTask);
        try { if (vpnService != null) vpnService.client_detach(this); } catch (Throwable ignored) {}
        vpnService = null;
        if (serviceConnection != null) try { unbindService(serviceConnection); } catch (Throwable ignored) {}
        serviceConnection = null;
        super.onDestroy(); }
}
