// Stand-in for Kotlin's ByteArray.joinToString(separator = "", transform) (kotlin-stdlib).
package p1;

public final class f_2 {
    private f_2() {
    }

    public static String J(byte[] bytes, z1.l_2 transform) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(transform.d(b));
        return out.toString();
    }
}
