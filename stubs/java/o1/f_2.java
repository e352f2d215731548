// Stand-in for Kotlin's Unit (kotlin-stdlib).
package o1;

public final class f_2 {
    public static final f_2 c = new f_2();

    private f_2() {
    }
}
