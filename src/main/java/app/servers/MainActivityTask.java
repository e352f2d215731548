/*
 * MainActivity's delayed tasks by code: 0 idle reset (forgets the pending and last-activity
 * marks), 1 connect timeout (no connection within connectTimeoutMs: the tunnels are stopped and the
 * connect fails), 2 fail-retry (the fail icon gives way to the open lock), 3 stall check (an OpenVPN
 * connect still under way when the check comes is stopped and started again within the same
 * attempt), 4 to 7 the reconnect after a brand failover, server failover, decoy roll or
 * restart.
 */
package app.servers;

import android.util.Log;

import com.pelrovik.vpn.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int code;
    public final MainActivity activity;

    public MainActivityTask(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        int mainCode = MainActivity.ZERO_CODE;
        switch (this.code) {
            case 0:
                activity.pendingSince = -1L;
                activity.lastActivityAt = 0L;
                break;
            case 1:
                if (activity.stopRequested || activity.vpnHelper.isVpnActive()) {
                    return;
                }
                Log.i("Apex", "connect timed out after " + activity.connectTimeoutMs + "ms");
                activity.lockView.removeCallbacks(activity.stallCheckTask);
                activity.vpnHelper.stopTunnels();
                activity.onConnectFailed("Timed out.");
                break;
            case 2:
                activity.connecting = false;
                activity.resetLockIcon();
                break;
            case 3:
                // Still connecting (not connected, not failed, not stopped) when the check comes.
                if (activity.stopRequested || activity.vpnHelper.isVpnActive()
                        || !"icon_lock_connecting".equals(activity.lockIconName)) {
                    return;
                }
                Log.i("Apex", "connect stalled, starting it again");
                activity.vpnHelper.stopTunnels();
                activity.decoyPending = true;
                activity.lockView.postDelayed(new MainActivityTask(7, activity), 600L);
                break;
            default:
                activity.connect();
                break;
        }
    }
}
