// Stand-in for Kotlin's synchronized lazy (kotlin-stdlib): the value is made once, on first use.
package o1;

import java.util.function.Supplier;

public final class d_2 {
    private Supplier initializer;
    private Object value;

    public d_2(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object a() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
