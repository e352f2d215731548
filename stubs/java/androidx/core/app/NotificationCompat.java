// Stand-in for AndroidX Core's NotificationCompat (an AAR, so not on Maven's class path), for its
// Builder: the app sets the builder's fields directly (the setters are inlined), the base
// notification mNotification carries icon, ticker, when and flags (setOngoing sets its ongoing
// flag), and build() makes the framework notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.graphics.drawable.IconCompat;

public class NotificationCompat {
    public static class Builder {
        public final Context mContext;
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public IconCompat mLargeIcon;
        public int mColor;
        public String mChannelId;
        public final Notification mNotification = new Notification();

        public Builder(Context context) {
            this.mContext = context;
            this.mNotification.when = System.currentTimeMillis();
        }

        public static CharSequence limitCharSequenceLength(CharSequence cs) {
            return cs != null && cs.length() > 5120 ? cs.subSequence(0, 5120) : cs;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        private void setFlag(int mask, boolean value) {
            if (value) {
                mNotification.flags |= mask;
            } else {
                mNotification.flags &= ~mask;
            }
        }

        public Notification build() {
            Notification.Builder builder = new Notification.Builder(mContext, mChannelId)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setColor(mColor)
                    .setTicker(mNotification.tickerText)
                    .setWhen(mNotification.when);
            if (mLargeIcon != null) builder.setLargeIcon(mLargeIcon.bitmap);
            Notification built = builder.build();
            built.flags |= mNotification.flags;
            return built;
        }
    }
}
