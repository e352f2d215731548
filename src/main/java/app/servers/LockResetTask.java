/*
 * Brings the lock icon in step with the real VPN state: the connected lock while the VPN is active,
 * else, when it still shows connected, the open lock (resetLockIcon). A connect or failover under
 * way, or the fail icon, is left alone. MainActivity posts it after showing the connected lock;
 * LockSyncTask 13 runs it every two seconds.
 */
package app.servers;

import com.pelrovik.vpn.MainActivity;

public final class LockResetTask implements Runnable {
    public final MainActivity activity;

    public LockResetTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (activity.vpnHelper.isVpnActive()) {
            activity.setLockIcon("icon_lock_connected", false);
        } else if (!activity.decoyPending && "icon_lock_connected".equals(activity.lockIconName)) {
            activity.resetLockIcon();
        }
    }
}
