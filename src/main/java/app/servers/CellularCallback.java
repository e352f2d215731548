/*
 * Watches cellular networks coming and going and tells MainActivity, which checks whether the
 * data SIM changed.
 */
package app.servers;

import android.net.ConnectivityManager;
import android.net.Network;

import com.pelrovik.vpn.MainActivity;

public final class CellularCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public CellularCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * runOnUiThread moves the data-SIM check onto the UI thread, whatever thread the callback
     * arrives on. The Network argument is not used, so only the reason text tells a cellular
     * network that appeared from one that was lost.
     */
    @Override
    public void onAvailable(Network network) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "cellular available"));
    }

    @Override
    public void onLost(Network network) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "cellular lost"));
    }
}
