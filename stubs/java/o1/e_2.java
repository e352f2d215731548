// Stand-in for Kotlin's Triple (kotlin-stdlib): called members only.
package o1;

public final class e_2 {
    public final Object f;
    public final Object g;
    public final Object h;

    public e_2(Object first, Object second, Object third) {
        this.f = first;
        this.g = second;
        this.h = third;
    }
}
