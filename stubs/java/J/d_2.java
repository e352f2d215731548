// Stand-in for AndroidX Core's NotificationChannelCompat helpers: the tunnels' channel "11011".
package J;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class d_2 {
    private d_2() {
    }

    public static void f() {
    }

    public static NotificationChannel b(CharSequence name) {
        return new NotificationChannel("11011", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void h(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void p(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
