// Stand-in for Kotlin's listOf(vararg) (kotlin-stdlib).
package p1;

import java.util.Arrays;
import java.util.List;

public final class h {
    private h() {
    }

    public static List y(Object[] items) {
        return items.length > 0 ? Arrays.asList(items) : o_2.f;
    }
}
