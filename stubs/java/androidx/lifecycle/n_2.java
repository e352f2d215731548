// Stand-in for AndroidX Lifecycle's scope registration block (LifecycleCoroutineScopeImpl.register):
// a plain no-op, the scope lives as long as the activity here.
package androidx.lifecycle;

public final class n_2 implements z1.l_2 {
    public final LifecycleCoroutineScopeImpl scope;

    public n_2(LifecycleCoroutineScopeImpl scope, t1.c_2 completion) {
        this.scope = scope;
    }

    @Override
    public Object d(Object value) {
        return o1.f_2.c;
    }
}
