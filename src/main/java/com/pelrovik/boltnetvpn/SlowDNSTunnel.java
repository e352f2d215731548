package com.pelrovik.boltnetvpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import net.openvpn.openvpn.OpenVPNService;

public class SlowDNSTunnel {

    private static final String BIN_NAME = "libdnstt.so";
    private static final String DOMAIN = "d.dnstt.example";
    private static final String PUBKEY = "20a2cbbe4a3488c4e244fb3b82e9da111cd84098c888a21da72d7143fc287604";
    public static final int LOCAL_PORT = 1195;

    private final OpenVPNService mService;
    private Process process;
    private volatile boolean cancelled;
    private Thread runnerThread;
    private String resolver = "https://cloudflare-dns.com/dns-query";

    public SlowDNSTunnel(OpenVPNService service) { mService = service; }

    private File binary() {
        return new File(mService.getApplicationInfo().nativeLibraryDir, BIN_NAME);
    }

    private String[] cmd() {
        ArrayList<String> a = new ArrayList<>();
        a.add(binary().getAbsolutePath());
        if (resolver.startsWith("udp:")) { a.add("-udp"); a.add(resolver.substring(4)); }
        else if (resolver.startsWith("dot:")) { a.add("-dot"); a.add(resolver.substring(4)); }
        else { a.add("-doh"); a.add(resolver); }
        a.add("-pubkey"); a.add(PUBKEY);
        a.add(DOMAIN);
        a.add("127.0.0.1:" + LOCAL_PORT);
        return a.toArray(new String[0]);
    }

    /**
     * Each stream gets its own reader thread, so the child does not stall on a full output pipe.
     * The thread ends when the stream closes, and read errors end it silently.
     */
    private void drain(final InputStream in) {
        new Thread(new Runnable() { public void run() {
            try { BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String l;
                while ((l = r.readLine()) != null) Log.i("Apex", "dnstt: " + l);
            } catch (Exception ignored) {}
        }}).start();
    }

    /**
     * Null or empty input keeps the previous resolver. Because cmd() runs once per launch, a
     * change only reaches the child when it is next launched.
     */
    public void setResolver(String r) { if (r != null && !r.isEmpty()) resolver = r; }

    public void start() {
        cancelled = false;
        runnerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!cancelled) {
                        process = Runtime.getRuntime().exec(cmd());
                        drain(process.getInputStream());
                        drain(process.getErrorStream());
                        process.waitFor();
                        if (cancelled) return;
                        Thread.sleep(3000);
                    }
                } catch (Exception e) { e.printStackTrace(new PrintStream(System.out)); }
            }
        });
        runnerThread.start();
    }

    public void stop() {
        cancelled = true;
        try { if (process != null) process.destroy(); } catch (Exception ignored) {}
    }

    /** Wait until the local tunnel port accepts connections. */
    public boolean waitForLocal(int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Each try connects with a 300 ms timeout and waits 150 ms before the next. A timeout of
        // zero or less returns false without probing, and so does a stop() made while waiting.
        while (System.currentTimeMillis() < deadline && !cancelled) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", LOCAL_PORT), 300);
                return true;
            } catch (Exception ignored) {}
            try { Thread.sleep(150); } catch (InterruptedException e) {}
        }
        return false;
    }
}
