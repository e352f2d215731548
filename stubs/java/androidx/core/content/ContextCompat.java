// Stand-in for AndroidX Core's ContextCompat (an AAR, so not on Maven's class path): the one helper
// the app uses.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
