// Stand-in for AndroidX Activity's ActivityResultLauncher: x is launch.
package b;

public final class f_2 {
    public final f.i_2 activity;
    public final androidx.fragment.app.C_2 contract;
    public final b_2 callback;
    public final int requestCode;

    public f_2(f.i_2 activity, androidx.fragment.app.C_2 contract, b_2 callback, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void x(Object input) {
        activity.launch(this, input);
    }
}
