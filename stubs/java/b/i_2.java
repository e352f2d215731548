// Stand-in for AndroidX Activity's PickVisualMediaRequest: a is the media type.
package b;

public final class i_2 {
    public Object a;
}
