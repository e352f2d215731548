// Stand-in for AndroidX AppCompat's AlertDialog: shows its custom view, or its items as a list
// whose pick goes to the items' listener and closes the dialog.
package f;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public final class f_2 extends Dialog {
    public f_2(Context context, int theme, b_2 params) {
        super(context, theme);
        if (params.h != null) {
            setContentView(params.h);
        } else if (params.j != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, params.j));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (params.l != null) params.l.onClick(this, position);
                dismiss();
            });
            setContentView(list);
        }
    }
}
