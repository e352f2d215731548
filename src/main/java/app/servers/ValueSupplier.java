/*
 * Hands out a value on request: the controller's login pair and profile text, the activity's
 * preferences. It is a Supplier, so a lazy (o1.d_2) can take it as its initializer.
 */
package app.servers;

import java.util.function.Supplier;

public interface ValueSupplier extends Supplier<Object> {
    Object get();
}
