/*
 * Immutable value type pairing an index, name and host with a millisecond count, with
 * field-by-field equality, a matching hash and a readable string form.
 */
package app.servers;

import java.util.Objects;

public final class Result {
    public final long ms;
    public final String name;
    public final int index;
    public final String host;

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Result)) return false;
        Result that = (Result) other;
        return this.index == that.index && Objects.equals(this.name, that.name) && Objects.equals(this.host, that.host) && this.ms == that.ms;
    }

    public final int hashCode() {
        // Combines the four fields with the usual multiply-by-31 chain; name and host must be
        // non-null here, since their hashCode is called directly.
        return (((((Integer.hashCode(this.index) * 31) + this.name.hashCode()) * 31) + this.host.hashCode()) * 31) + Long.hashCode(this.ms);
    }

    public final String toString() {
        return "Result(index=" + this.index + ", name=" + this.name + ", host=" + this.host + ", ms=" + this.ms + ")";
    }

    public Result(int index, String name, String host, long ms) {
        this.index = index;
        this.name = name;
        this.host = host;
        this.ms = ms;
    }
}
