/*
 * Splits an inclusive address range into the fewest CIDR blocks that cover it exactly.
 */
package com.pelrovik.boltnetvpn;

import java.util.ArrayList;

public class CIDRUtil {
    public static ArrayList<String> range2cidrlist(String start, String end) {
        long from = new IPV4Address(start).getValue();
        long to = new IPV4Address(end).getValue();
        ArrayList<String> blocks = new ArrayList<>();
        while (from <= to) {
            int bits = 32;
            // widen the block while it stays aligned on from and inside the range
            while (bits > 0) {
                long size = 1L << (33 - bits);
                if ((from & (size - 1)) != 0 || from + size - 1 > to) break;
                bits--;
            }
            blocks.add(new IPV4Address(from) + "/" + bits);
            from += 1L << (32 - bits);
        }
        return blocks;
    }
}
