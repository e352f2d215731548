// Stand-in for OkHttp's MediaType / RequestBody companions: z parses a media type, p makes a body.
package V1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class l_2 {
    private l_2() {
    }

    public static N1.r_2 z(String text) {
        return new N1.r_2(MediaType.get(text));
    }

    public static RequestBody p(N1.r_2 type, String content) {
        return RequestBody.create(content, type != null ? type.a : null);
    }
}
