/*
 * An IPv4 address, optionally with a subnet mask, as a number; used to sweep the route table
 * around the excluded networks.
 */
package com.pelrovik.boltnetvpn;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IPV4Address {
    private final long value;
    private int mask = -1;

    public IPV4Address(String dotted) {
        String[] parts = dotted.trim().split("\\.");
        long v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | Integer.parseInt(parts[i]);
        this.value = v;
    }

    public IPV4Address(long value) {
        this.value = value;
    }

    public IPV4Address setSubnetMask(int bits) {
        this.mask = bits;
        return this;
    }

    /** The last address of the network, or null when no mask was set. */
    public IPV4Address getHighestAddress() {
        if (mask < 0) return null;
        long hostBits = (1L << (32 - mask)) - 1;
        return new IPV4Address(value | hostBits);
    }

    public IPV4Address next() {
        return new IPV4Address(value + 1);
    }

    public long getValue() {
        return value;
    }

    public static void sortList(List<IPV4Address> list) {
        Collections.sort(list, Comparator.comparingLong(IPV4Address::getValue));
    }

    @Override
    public String toString() {
        return ((value >> 24) & 255) + "." + ((value >> 16) & 255) + "." + ((value >> 8) & 255) + "." + (value & 255);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IPV4Address && ((IPV4Address) other).value == value && ((IPV4Address) other).mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value) * 31 + mask;
    }
}
