// Stand-in for AndroidX Lifecycle's LifecycleCoroutineScopeImpl: a lifecycle and its context.
package androidx.lifecycle;

public final class LifecycleCoroutineScopeImpl {
    public final u_2 a;
    public final r1.i_2 b;

    public LifecycleCoroutineScopeImpl(u_2 lifecycle, r1.i_2 context) {
        this.a = lifecycle;
        this.b = context;
    }
}
