/*
 * Watches the multi_sim_data_call setting (the chosen data SIM) and tells MainActivity when it
 * changes.
 */
package app.servers;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelrovik.vpn.MainActivity;

public final class DataSettingObserver extends ContentObserver {
    public final MainActivity activity;

    public DataSettingObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(() -> MainActivity.handleDataSimChange(activity, "data setting"));
    }
}
