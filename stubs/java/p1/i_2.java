// Stand-in for Kotlin's collectionSizeOrDefault (kotlin-stdlib).
package p1;

import java.util.Collection;

public final class i_2 {
    private i_2() {
    }

    public static int z(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
