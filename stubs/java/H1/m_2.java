// Stand-in for Kotlin's string extensions (kotlin-stdlib StringsKt__StringsJVMKt): called members only.
package H1;

public final class m_2 {
    private m_2() {
    }

    /** startsWith(prefix, ignoreCase) */
    public static boolean p0(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** equals(other, ignoreCase = true) */
    public static boolean l0(String text, String other) {
        return text == null ? other == null : text.equalsIgnoreCase(other);
    }
}
