// Stand-in for kotlinx-coroutines' launch (BuildersKt): runs the block on the context's dispatcher.
package I1;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

public final class v_2 {
    private v_2() {
    }

    /** launch(scope, context, start = DEFAULT, block) as the $default form */
    public static void g(LifecycleCoroutineScopeImpl scope, r1.i_2 context, z1.l_2 block, int flags) {
        r1.i_2 on = context != null ? context : scope.b;
        on.a.execute(() -> {
            if (scope.b.b == null || !scope.b.b.cancelled) block.d(scope);
        });
    }
}
