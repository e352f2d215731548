// Stand-in for AndroidX Activity's ActivityResultCallback (an AAR, so not on Maven's class path).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
