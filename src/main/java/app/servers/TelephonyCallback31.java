/*
 * Android 12+ watcher of the active data subscription: a switch of the data SIM goes to
 * MainActivity.handleDataSimChange.
 */
package app.servers;

import android.telephony.TelephonyCallback;

import com.pelrovik.vpn.MainActivity;

public final class TelephonyCallback31 extends TelephonyCallback implements TelephonyCallback.ActiveDataSubscriptionIdListener {
    public final MainActivity activity;

    public TelephonyCallback31(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActiveDataSubscriptionIdChanged(int subscriptionId) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "active data sub " + subscriptionId));
    }
}
