/*
 * Byte formatter: code 16 turns a byte into its two lower-case hex digits.
 */
package app.servers;

import kotlin.jvm.functions.Function1;

public final class HexByteFormatter implements Function1<Byte, CharSequence> {
    public final int code;

    public HexByteFormatter(int code) {
        this.code = code;
    }

    @Override
    public CharSequence invoke(Byte value) {
        return String.format("%02x", value);
    }
}
