// Stand-in for Kotlin's EmptyList (kotlin-stdlib).
package p1;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class o_2 extends AbstractList implements RandomAccess {
    public static final o_2 f = new o_2();

    private o_2() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
