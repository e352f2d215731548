// Stand-in for Kotlin's string extensions (kotlin-stdlib StringsKt): called members only.
package H1;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class e_2 {
    private e_2() {
    }

    /** isBlank() */
    public static boolean y0(CharSequence text) {
        return text.toString().trim().isEmpty();
    }

    /** trim() */
    public static CharSequence K0(String text) {
        return text.trim();
    }

    /** take(n) */
    public static String J0(String text, int n) {
        return text.substring(0, Math.min(n, text.length()));
    }

    /** contains(other, ignoreCase) */
    public static boolean q0(CharSequence text, CharSequence other, boolean ignoreCase) {
        return ignoreCase ? text.toString().toLowerCase(Locale.ROOT).contains(other.toString().toLowerCase(Locale.ROOT))
                : text.toString().contains(other);
    }

    /** split(delimiter, limit): at most limit parts, 0 for no limit */
    public static List G0(CharSequence text, String[] delimiters, int limit) {
        String delimiter = delimiters[0];
        List<String> parts = new ArrayList<>();
        String whole = text.toString();
        int start = 0;
        int at;
        while ((limit == 0 || parts.size() < limit - 1) && (at = whole.indexOf(delimiter, start)) >= 0) {
            parts.add(whole.substring(start, at));
            start = at + delimiter.length();
        }
        parts.add(whole.substring(start));
        return parts;
    }

    /** indexOf(char, startIndex, ignoreCase = false) as the $default form */
    public static int v0(CharSequence text, char c, int start, int flags) {
        return text.toString().indexOf(c, start);
    }
}
