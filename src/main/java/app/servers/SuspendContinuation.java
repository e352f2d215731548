/*
 * Continuation that re-enters a SuspendingTask: invokeSuspend records the resumed value and calls
 * the block again with this object as its continuation.
 */
package app.servers;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public String savedString;
    public int label;
    public Object result;
    public final SuspendingTask block;


    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit of label lets the block tell a resumed call from a first call while
        // keeping the lower bits of the state.
        this.label |= Integer.MIN_VALUE;
        return this.block.invoke((Object)null, (Object)null, (Object)null, this);
    }

    public SuspendContinuation(SuspendingTask block, Continuation completion) {
        super(completion);
        this.block = block;
    }
}
