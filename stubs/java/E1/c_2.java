// Stand-in for Kotlin's IntProgression (kotlin-stdlib): first..last by step.
package E1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class c_2 implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    public c_2(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        List<Integer> values = new ArrayList<>();
        for (int i = first; i <= last; i += step) values.add(i);
        return values.iterator();
    }
}
