// Stand-in for AndroidX Activity's ActivityResult (an AAR, so not on Maven's class path): a result
// code and its data, as StartActivityForResult hands them back.
package androidx.activity.result;

import android.content.Intent;

public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
