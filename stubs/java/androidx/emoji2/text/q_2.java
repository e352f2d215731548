// Stand-in for kotlinx-coroutines' CoroutineContext.plus (job + dispatcher), called members only.
package androidx.emoji2.text;

public final class q_2 {
    private q_2() {
    }

    public static r1.i_2 r(I1.b0_2 job, r1.i_2 context) {
        return new r1.i_2(context.a, job);
    }
}
