// Stand-in for Kotlin's collection extensions (kotlin-stdlib CollectionsKt): called members only.
package p1;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class g {
    private g() {
    }

    /** distinct() */
    public static List B(Iterable items) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) set.add(item);
        return new ArrayList(set);
    }

    /** first() */
    public static Object C(List list) {
        if (list.isEmpty()) throw new java.util.NoSuchElementException("List is empty.");
        return list.get(0);
    }

    /** getOrNull(index) */
    public static Object D(List list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
