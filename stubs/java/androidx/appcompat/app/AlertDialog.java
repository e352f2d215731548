// Stand-in for AndroidX AppCompat's AlertDialog (an AAR, so not on Maven's class path): shows its
// custom view, or its items as a list whose pick goes to the items' listener and closes the dialog.
// Its Builder holds the params (P); create() makes the dialog.
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends Dialog {
    AlertDialog(Context context, int theme, AlertController.AlertParams params) {
        super(context, theme);
        if (params.mView != null) {
            setContentView(params.mView);
        } else if (params.mItems != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, params.mItems));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (params.mOnClickListener != null) params.mOnClickListener.onClick(this, position);
                dismiss();
            });
            setContentView(list);
        }
    }

    public static class Builder {
        public final AlertController.AlertParams P;
        private final int mTheme;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.P = new AlertController.AlertParams(context);
            this.mTheme = themeResId;
        }

        public AlertDialog create() {
            return new AlertDialog(P.mContext, mTheme, P);
        }
    }
}
