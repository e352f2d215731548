// Stand-in for Kotlin's Pair (kotlin-stdlib): called members only.
package o1;

public final class a_2 {
    public final Object f;
    public final Object g;

    public a_2(Object first, Object second) {
        this.f = first;
        this.g = second;
    }
}
