// Stand-in for AndroidX Core's ContextCompat: a is checkSelfPermission.
package A;

import android.content.Context;
import android.os.Process;

public final class g {
    private g() {
    }

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
