/*
 * Tells MainActivity when the phone's SIM subscriptions change, so it can follow a new data SIM.
 */
package app.servers;

import android.telephony.SubscriptionManager;

import com.pelrovik.vpn.MainActivity;

public final class SubscriptionWatcher extends SubscriptionManager.OnSubscriptionsChangedListener {
    public final MainActivity activity;

    public SubscriptionWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscriptionsChanged() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "subscriptions changed"));
    }
}
