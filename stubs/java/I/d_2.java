// Stand-in for OkHttp's Request.Builder, handing on to OkHttp: n url, h header, i method, a build.
package I;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class d_2 {
    private final Request.Builder builder = new Request.Builder();

    public void n(String url) {
        builder.url(url);
    }

    public void h(String name, String value) {
        builder.header(name, value);
    }

    public void i(String method, RequestBody body) {
        builder.method(method, body);
    }

    public N1.v_2 a() {
        return new N1.v_2(builder.build());
    }
}
