// Stand-in for OkHttp's OkHttpClient: wraps the real one.
package N1;

import okhttp3.OkHttpClient;

public final class t_2 {
    public final OkHttpClient a;

    public t_2(OkHttpClient client) {
        this.a = client;
    }
}
