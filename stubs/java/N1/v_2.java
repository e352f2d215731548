// Stand-in for OkHttp's Request: wraps the real one.
package N1;

import okhttp3.Request;

public final class v_2 {
    public final Request a;

    public v_2(Request request) {
        this.a = request;
    }
}
