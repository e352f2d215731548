// Stand-in for OkHttp's MediaType: wraps the real one; c is its type/subtype pattern.
package N1;

import java.util.regex.Pattern;

import okhttp3.MediaType;

public final class r_2 {
    public static final Pattern c = Pattern.compile("([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)");
    public final MediaType a;

    public r_2(MediaType type) {
        this.a = type;
    }
}
