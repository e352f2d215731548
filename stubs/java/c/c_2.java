// Stand-in for AndroidX Activity's PickVisualMedia.ImageOnly.
package c;

public final class c_2 {
    public static final c_2 a = new c_2();

    private c_2() {
    }
}
