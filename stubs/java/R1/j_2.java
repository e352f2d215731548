// Stand-in for OkHttp's RealCall: e is enqueue.
package R1;

import okhttp3.Call;
import okhttp3.Callback;

public final class j_2 {
    public final Call call;

    public j_2(N1.t_2 client, N1.v_2 request) {
        this.call = client.a.newCall(request.a);
    }

    public void e(Callback callback) {
        call.enqueue(callback);
    }
}
