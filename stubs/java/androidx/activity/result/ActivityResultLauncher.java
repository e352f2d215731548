// Stand-in for AndroidX Activity's ActivityResultLauncher (an AAR, so not on Maven's class path):
// one registered contract and callback of an AppCompatActivity, with its request code; launch
// hands the input to the activity.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

public final class ActivityResultLauncher<I> {
    public final AppCompatActivity activity;
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;
    public final int requestCode;

    public ActivityResultLauncher(AppCompatActivity activity, ActivityResultContract<I, ?> contract,
            ActivityResultCallback<?> callback, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void launch(I input) {
        activity.launch(this, input);
    }
}
