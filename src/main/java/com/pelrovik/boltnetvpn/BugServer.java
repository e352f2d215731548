/*
 * The local relay a tweak with a payload or a custom SNI goes through. start() listens on
 * 127.0.0.1 (a free port, which it returns) and OpenVPN reaches it as its http-proxy. For each
 * connection the client's request head (OpenVPN's "CONNECT host:port ...") is read and dropped,
 * the target (the tweak's proxy edge, else the server) is dialled and the tweak's payload goes out
 * first, its placeholders filled ([host], [port] of the VPN server, [crlf], [lf], [cr]); with
 * custom_sni the target is reached over TLS with that SNI, any certificate accepted, and
 * sni_payload is sent instead. An empty payload sends a plain CONNECT line. Then bytes are relayed
 * both ways. stop() closes the listener and every relayed connection.
 */
package com.pelrovik.boltnetvpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class BugServer {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int HEAD_MAX = 8192;

    private ServerSocket listener;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public BugServer() {
    }

    /**
     * Starts listening (after stopping any earlier run) and returns the local port. remoteHost and
     * remotePort are the VPN server's, filled into [host] and [port]; targetHost and targetPort are
     * where each connection is relayed to.
     */
    public synchronized int start(JSONObject tweak, String remoteHost, int remotePort, String targetHost, int targetPort) {
        stop();
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            this.listener = server;
            Thread thread = new Thread(() -> acceptLoop(server, tweak, remoteHost, remotePort, targetHost, targetPort), "bug-server");
            thread.setDaemon(true);
            thread.start();
            return server.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized int getPort() {
        ServerSocket server = this.listener;
        return server != null ? server.getLocalPort() : -1;
    }

    public synchronized void stop() {
        ServerSocket server = this.listener;
        this.listener = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void acceptLoop(ServerSocket server, JSONObject tweak, String remoteHost, int remotePort, String targetHost, int targetPort) {
        while (!server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(client);
            if (server.isClosed()) {
                close(client);
                return;
            }
            Thread thread = new Thread(() -> serve(client, tweak, remoteHost, remotePort, targetHost, targetPort), "bug-server-conn");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket client, JSONObject tweak, String remoteHost, int remotePort, String targetHost, int targetPort) {
        Socket plain = null;
        Socket target = null;
        try {
            readHead(client.getInputStream());
            plain = new Socket();
            sockets.add(plain);
            plain.connect(new InetSocketAddress(targetHost, targetPort), CONNECT_TIMEOUT_MS);
            String sni = tweak.optString("custom_sni", "");
            String payload;
            if (!sni.isEmpty()) {
                SSLSocket tls = (SSLSocket) trustAll().getSocketFactory().createSocket(plain, targetHost, targetPort, true);
                sockets.add(tls);
                target = tls;
                SSLParameters params = tls.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                tls.setSSLParameters(params);
                tls.setSoTimeout(CONNECT_TIMEOUT_MS);
                tls.startHandshake();
                tls.setSoTimeout(0);
                payload = tweak.optString("sni_payload", "");
            } else {
                target = plain;
                payload = tweak.optString("payload", "");
            }
            String request = payload.isEmpty()
                    ? "CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.1\r\n\r\n"
                    : payload.replace("[host]", remoteHost).replace("[port]", String.valueOf(remotePort))
                            .replace("[crlf]", "\r\n").replace("[lf]", "\n").replace("[cr]", "\r");
            OutputStream out = target.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Socket remote = target;
            Thread down = new Thread(() -> pipe(remote, client), "bug-server-down");
            down.setDaemon(true);
            down.start();
            pipe(client, remote);
        } catch (Exception e) {
            close(client);
            if (target != null) {
                close(target);
            }
            if (plain != null) {
                close(plain);
            }
        }
    }

    // Reads the client's request head up to its blank line; nothing past it is consumed.
    private static void readHead(InputStream in) throws IOException {
        int matched = 0;
        int read = 0;
        while (read < HEAD_MAX) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("client closed before its request head ended");
            }
            read++;
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                if (++matched == 2) {
                    return;
                }
            } else {
                matched = 0;
            }
        }
    }

    // Copies until either side ends, then closes both.
    private void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // The SNI trick only needs the handshake to carry the name, so every certificate is accepted.
    private static SSLContext trustAll() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, null);
        return context;
    }
}
