// Stand-in for AndroidX AppCompat's AlertDialog.Builder: g holds the params, a is create.
package I;

import android.content.Context;

public final class i_2 {
    public final Context context;
    public final int theme;
    public final Object g = new f.b_2();

    public i_2(Context context) {
        this(context, 0);
    }

    public i_2(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public f.f_2 a() {
        return new f.f_2(context, theme, (f.b_2) g);
    }
}
