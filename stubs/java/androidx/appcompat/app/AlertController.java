// Stand-in for AndroidX AppCompat's AlertController (an AAR, so not on Maven's class path), for its
// AlertParams: the dialog's custom view, or its items and the items' click listener.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertController {
    public static class AlertParams {
        public final Context mContext;
        public View mView;
        public CharSequence[] mItems;
        public DialogInterface.OnClickListener mOnClickListener;

        public AlertParams(Context context) {
            this.mContext = context;
        }
    }
}
