/*
 * A suspending block that SuspendContinuation re-enters: invoke gets the continuation it runs in
 * and returns its result, or the suspended marker.
 */
package app.servers;

import kotlin.coroutines.Continuation;

public interface SuspendingTask {
    Object invoke(Object a, Object b, Object c, Continuation continuation);
}
