/*
 * Android 11 watcher of the active data subscription (PhoneStateListener form of
 * TelephonyCallback31): a switch of the data SIM goes to MainActivity.handleDataSimChange.
 */
package app.servers;

import android.telephony.PhoneStateListener;

import com.pelrovik.vpn.MainActivity;

public final class PhoneStateWatcher extends PhoneStateListener {
    public final MainActivity activity;

    public PhoneStateWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActiveDataSubscriptionIdChanged(int subscriptionId) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "active data sub " + subscriptionId));
    }
}
