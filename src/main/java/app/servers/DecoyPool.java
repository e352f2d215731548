/*
 * A tweak's proxy host and its edges: the addresses the host resolves to, in order. The current
 * edge is the one at the host's roll count (rolls, which MainActivity's decoy roll raises) modulo
 * the number of edges, or the host itself while it is unresolved. addHost resolves a host once,
 * prepare resolves it again; from the UI thread the lookup runs on a thread of its own.
 */
package app.servers;

import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DecoyPool {
    public static final HashMap rolls = new HashMap();
    private static final HashMap edges = new HashMap();

    private DecoyPool() {
    }

    public static void addHost(String host) {
        if (host.isEmpty()) {
            return;
        }
        synchronized (edges) {
            List known = (List) edges.get(host);
            if (known != null && !known.isEmpty()) {
                return;
            }
        }
        resolve(host);
    }

    public static void prepare(String host) {
        if (host.isEmpty()) {
            return;
        }
        resolve(host);
    }

    public static int edgeCount(String host) {
        synchronized (edges) {
            List known = (List) edges.get(host);
            return known != null ? known.size() : 0;
        }
    }

    public static String currentEdge(String host) {
        int roll;
        synchronized (rolls) {
            Integer count = (Integer) rolls.get(host);
            roll = count != null ? count : 0;
        }
        synchronized (edges) {
            List known = (List) edges.get(host);
            if (known == null || known.isEmpty()) {
                return host;
            }
            return (String) known.get(Math.floorMod(roll, known.size()));
        }
    }

    private static void resolve(String host) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(() -> lookup(host), "decoy-resolve");
            thread.setDaemon(true);
            thread.start();
        } else {
            lookup(host);
        }
    }

    // A failed lookup keeps the edges known before.
    private static void lookup(String host) {
        ArrayList found = new ArrayList();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                String edge = address.getHostAddress();
                if (!found.contains(edge)) {
                    found.add(edge);
                }
            }
        } catch (UnknownHostException e) {
            return;
        }
        synchronized (edges) {
            edges.put(host, found);
        }
    }
}
