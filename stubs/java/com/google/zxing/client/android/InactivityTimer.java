// Stand-in for zxing-android-embedded's InactivityTimer: runs its callback after five minutes
// unless cancelled; start restarts the count.
package com.google.zxing.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable callback;

    public InactivityTimer(Context context, Runnable callback) {
        this.callback = callback;
    }

    public void start() {
        cancel();
        handler.postDelayed(callback, 5 * 60 * 1000L);
    }

    public void cancel() {
        handler.removeCallbacks(callback);
    }
}
