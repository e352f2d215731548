// Stand-in for kotlinx-coroutines' Dispatchers.Main: j is Main.immediate, which runs at once when
// already on the main thread and posts to the main looper otherwise.
package K1;

import android.os.Handler;
import android.os.Looper;

public final class l_2 {
    public static final l_2 a = new l_2();

    public final r1.i_2 j = new r1.i_2(task -> {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }, null);

    private l_2() {
    }
}
