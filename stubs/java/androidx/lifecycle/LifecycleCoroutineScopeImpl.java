// Stand-in for AndroidX Lifecycle's LifecycleCoroutineScopeImpl (lifecycle-runtime, an AAR): a
// lifecycle and its coroutine context.
package androidx.lifecycle;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class LifecycleCoroutineScopeImpl implements CoroutineScope {
    private final LifecycleRegistry lifecycle;
    private final CoroutineContext coroutineContext;

    public LifecycleCoroutineScopeImpl(LifecycleRegistry lifecycle, CoroutineContext coroutineContext) {
        this.lifecycle = lifecycle;
        this.coroutineContext = coroutineContext;
    }

    public LifecycleRegistry getLifecycle() {
        return lifecycle;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineContext;
    }

    /**
     * The block register() launches (LifecycleCoroutineScopeImpl$register$1): a plain no-op, the
     * scope lives as long as the activity here.
     */
    public static final class RegisterBlock implements Function2<CoroutineScope, Continuation, Object> {
        public final LifecycleCoroutineScopeImpl scope;

        public RegisterBlock(LifecycleCoroutineScopeImpl scope, Continuation completion) {
            this.scope = scope;
        }

        @Override
        public Object invoke(CoroutineScope on, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }
}
