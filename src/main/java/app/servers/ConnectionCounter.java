/*
 * Counts the server probe runs since the last reset; a data SIM change or a server failover sets it
 * back to zero.
 */
package app.servers;

public final class ConnectionCounter {
    public static long count;

    private ConnectionCounter() {
    }
}
