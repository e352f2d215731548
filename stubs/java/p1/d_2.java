// Stand-in for Kotlin's ArrayAsCollection (kotlin-stdlib): a read-only collection over an array.
package p1;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class d_2 extends AbstractCollection {
    private final Object[] values;

    public d_2(Object[] values, boolean isVarargs) {
        this.values = values;
    }

    @Override
    public Iterator iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }
}
