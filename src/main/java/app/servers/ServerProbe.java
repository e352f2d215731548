/*
 * The server probe that MainActivity.probeSni launches: on a daemon thread it times a TCP connect
 * (2 s at most) to each server's server_host:server_port, then on the UI thread stores the times
 * as measuredServers (fastest first, unreachable ones, -1, last) and, unless the user chose the
 * server by hand, makes the fastest reachable server the current one.
 */
package app.servers;

import com.pelrovik.vpn.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

public final class ServerProbe implements Function2<CoroutineScope, Continuation, Object> {
    public final MainActivity activity;

    /** The tweak's config and the completion are what probeSni hands over; the probe needs neither. */
    public ServerProbe(MainActivity activity, JSONObject tweakConfig, Continuation completion) {
        this.activity = activity;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation continuation) {
        MainActivity activity = this.activity;
        ConnectionCounter.count++;
        List servers = new ArrayList(activity.serverList);
        Thread thread = new Thread(() -> {
            ArrayList<Result> results = new ArrayList<>();
            for (int i = 0; i < servers.size(); i++) {
                ConnectionConfig server = (ConnectionConfig) servers.get(i);
                String host = server.config.optString("server_host", "");
                results.add(new Result(i, server.name, host, measure(host, server.config.optInt("server_port", 0))));
            }
            results.sort((a, b) -> a.ms < 0 ? (b.ms < 0 ? 0 : 1) : b.ms < 0 ? -1 : Long.compare(a.ms, b.ms));
            activity.runOnUiThread(() -> {
                activity.measuredServers = results;
                if (activity.getPrefs().getBoolean("server_manual", false)) {
                    return;
                }
                for (Result result : results) {
                    if (result.ms >= 0 && ServerPicker.isUsable((ConnectionConfig) servers.get(result.index))) {
                        activity.saveServerIndex(result.index, false);
                        activity.refreshViews();
                        return;
                    }
                }
            });
        });
        thread.setDaemon(true);
        thread.setName("server-probe");
        thread.start();
        return Unit.INSTANCE;
    }

    /** Milliseconds a TCP connect to host:port takes, or -1 when there is no host or it fails. */
    public static long measure(String host, int port) {
        if (host.isEmpty() || host.equals("-1") || port <= 0) {
            return -1L;
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return (System.nanoTime() - start) / 1000000L;
        } catch (Exception e) {
            return -1L;
        }
    }
}
