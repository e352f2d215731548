// Stand-in for AndroidX Activity's PickVisualMediaRequest (an AAR, so not on Maven's class path):
// the media type the photo picker is asked for.
package androidx.activity.result;

public final class PickVisualMediaRequest {
    public Object mediaType;
}
