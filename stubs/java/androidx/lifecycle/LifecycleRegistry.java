// Stand-in for AndroidX Lifecycle's LifecycleRegistry: holds the lifecycle's coroutine scope.
package androidx.lifecycle;

import java.util.concurrent.atomic.AtomicReference;

public final class u_2 {
    public final AtomicReference a = new AtomicReference();
}
