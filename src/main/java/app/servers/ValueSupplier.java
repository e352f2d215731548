/*
 * Hands out a value on request: the controller's login pair and profile text, the activity's
 * preferences. It is a Function0, so a lazy (LazyKt.lazy) can take it as its initializer.
 */
package app.servers;

import kotlin.jvm.functions.Function0;

public interface ValueSupplier extends Function0<Object> {
    Object invoke();
}
