// Stand-in for AndroidX Activity's ActivityResultCallback: a is onActivityResult.
package b;

public interface b_2 {
    void a(Object result);
}
