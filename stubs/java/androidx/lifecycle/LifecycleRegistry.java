// Stand-in for AndroidX Lifecycle's LifecycleRegistry (lifecycle-runtime, an AAR): only the
// internalScopeRef it inherits from Lifecycle, which holds the lifecycle's coroutine scope.
package androidx.lifecycle;

import java.util.concurrent.atomic.AtomicReference;

public final class LifecycleRegistry {
    public final AtomicReference internalScopeRef = new AtomicReference();
}
