// Stand-in for AndroidX AppCompat's AlertController.AlertParams: h the custom view, j the items,
// l the items' click listener.
package f;

import android.content.DialogInterface;
import android.view.View;

public final class b_2 {
    public View h;
    public CharSequence[] j;
    public DialogInterface.OnClickListener l;
}
