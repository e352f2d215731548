/*
 * Continuation that re-enters a SuspendingTask: g records the resumed value and calls the block
 * again with this object as its continuation.
 */
package app.servers;

public final class SuspendContinuation extends t1.c_2 {
    public String savedString;
    public int label;
    public Object result;
    public final SuspendingTask block;


    @Override
    public final Object g(Object result) throws Throwable {
        this.result = result;
        // Setting the top bit of label lets the block tell a resumed call from a first call while
        // keeping the lower bits of the state.
        this.label |= Integer.MIN_VALUE;
        return this.block.invoke((Object)null, (Object)null, (Object)null, this);
    }

    public SuspendContinuation(SuspendingTask block, t1.c_2 completion) {
        super(completion);
        this.block = block;
    }
}
