/*
 * Byte formatter: code 16 turns a byte into its two lower-case hex digits.
 */
package I1;

public final class o_2 implements z1.l_2 {
    public final int code;

    public o_2(int code) {
        this.code = code;
    }

    @Override
    public Object d(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
