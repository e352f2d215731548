// Stand-in for AndroidX Activity's ActivityResultContract (an AAR, so not on Maven's class path):
// how an input becomes the Intent to start and the answer becomes the result.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
