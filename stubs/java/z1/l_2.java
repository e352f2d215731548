// Stand-in for Kotlin's Function1 (kotlin-stdlib): invoke is d.
package z1;

public interface l_2 {
    Object d(Object value);
}
