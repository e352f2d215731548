// Stand-in for AndroidX Core's NotificationCompat.Builder: a the context, e the title, f the text,
// g the content intent, h the large icon, j ongoing, l the colour, m the channel, o the base
// notification (icon, ticker, when, flags); a() builds it.
package A;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.graphics.drawable.IconCompat;

public final class l_2 {
    public final Context a;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public IconCompat h;
    public boolean j;
    public int l;
    public String m;
    public final Notification o = new Notification();

    public l_2(Context context) {
        this.a = context;
        this.o.when = System.currentTimeMillis();
    }

    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(a, m)
                .setSmallIcon(o.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setOngoing(j)
                .setColor(l)
                .setTicker(o.tickerText)
                .setWhen(o.when);
        if (h != null) builder.setLargeIcon(h.bitmap);
        Notification built = builder.build();
        built.flags |= o.flags;
        return built;
    }
}
