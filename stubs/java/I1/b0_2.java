// Stand-in for kotlinx-coroutines' SupervisorJob: a cancellation flag for the coroutines under it.
package I1;

public final class b0_2 {
    public volatile boolean cancelled;
}
