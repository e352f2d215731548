/*
 * MainActivity's periodic task, code 13: while it is the activity's lockTimeoutTask (from onResume
 * to onStop) it keeps the lock icon in step with the real VPN state (LockResetTask) and posts
 * itself again two seconds later.
 */
package app.tasks;

import com.pelrovik.vpn.MainActivity;

public final class LockSyncTask implements Runnable {
    public final int code;
    public final MainActivity activity;

    public LockSyncTask(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        if (activity.lockTimeoutTask != this) {
            return;
        }
        activity.lockResetTask.run();
        activity.lockView.postDelayed(this, 2000L);
    }
}
