// Stand-in for Kotlin's ContinuationImpl (kotlin-stdlib): g is invokeSuspend.
package t1;

public abstract class c_2 {
    public final c_2 completion;

    public c_2(c_2 completion) {
        this.completion = completion;
    }

    public abstract Object g(Object result) throws Throwable;
}
