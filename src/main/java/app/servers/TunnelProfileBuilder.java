/*
 * Builds the OpenVPN client profile for the picked tweak and server (ServerPicker). A server named
 * random or node stands for one usable server with a host, drawn at random. SlowDNS tweaks (mode 9)
 * connect to the local end of the DNS tunnel. A tweak with a proxy_host goes through the proxy's
 * current edge (DecoyPool); a tweak with a payload or custom_sni goes through the bug server,
 * started here towards the first hop (the proxy edge, else the server), as the http-proxy.
 */
package app.servers;

import android.content.Context;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.SlowDNSTunnel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public final class TunnelProfileBuilder {
    public static final Random random = new Random();

    private TunnelProfileBuilder() {
    }

    public static String buildProfile(Context context, ArrayList tweaks, ArrayList servers, BugServer bugServer) {
        ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(tweaks, ServerPicker.pickTweak(context, tweaks));
        ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(servers, ServerPicker.pickServer(context, servers));
        if (tweak == null || server == null) {
            return "";
        }
        String serverName = server.name.toLowerCase(Locale.US);
        if (serverName.contains("random") || serverName.contains("node")) {
            ArrayList usable = new ArrayList();
            for (Object item : servers) {
                ConnectionConfig candidate = (ConnectionConfig) item;
                if (ServerPicker.isUsable(candidate) && !candidate.config.optString("server_host", "").isEmpty()) {
                    usable.add(candidate);
                }
            }
            if (!usable.isEmpty()) {
                server = (ConnectionConfig) usable.get(random.nextInt(usable.size()));
            }
        }
        JSONObject settings = tweak.config;
        String host = server.config.optString("server_host", "");
        int port = server.config.optInt("server_port", 0);
        boolean udp = "udp".equalsIgnoreCase(server.config.optString("protocol", ""));
        String proxyLine = "";
        if (settings.optInt("connection_mode", 0) == 9) {
            host = "127.0.0.1";
            port = SlowDNSTunnel.LOCAL_PORT;
            udp = false;
        } else {
            String proxyHost = settings.optString("proxy_host", "");
            int proxyPort = settings.optInt("proxy_port", 0);
            String hopHost = host;
            int hopPort = port;
            if (!proxyHost.isEmpty()) {
                DecoyPool.addHost(proxyHost);
                hopHost = DecoyPool.currentEdge(proxyHost);
                hopPort = proxyPort;
            }
            boolean bug = !settings.optString("payload", "").isEmpty() || !settings.optString("custom_sni", "").isEmpty();
            if (bug && bugServer != null) {
                int local = bugServer.start(settings, host, port, hopHost, hopPort);
                proxyLine = "http-proxy 127.0.0.1 " + local + "\n";
            } else if (!proxyHost.isEmpty()) {
                proxyLine = "http-proxy " + hopHost + " " + proxyPort + "\n";
            }
        }
        // An http-proxy carries TCP only.
        String proto = udp && proxyLine.isEmpty() ? "udp" : "tcp-client";
        return "client\n"
                + "dev tun\n"
                + "proto " + proto + "\n"
                + "remote " + host + " " + port + "\n"
                + proxyLine
                + "auth-user-pass\n"
                + "nobind\n"
                + "persist-key\n"
                + "verb 3\n";
    }
}
