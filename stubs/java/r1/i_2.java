// Stand-in for Kotlin's CoroutineContext (kotlinx-coroutines): the dispatcher a coroutine runs on,
// and the job that can cancel it.
package r1;

import java.util.concurrent.Executor;

public class i_2 {
    public final Executor a;
    public final I1.b0_2 b;

    public i_2(Executor dispatcher, I1.b0_2 job) {
        this.a = dispatcher;
        this.b = job;
    }
}
