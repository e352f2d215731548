/*
 * Stand-in for net.openvpn.openvpn.OpenVPNService, the VPN engine service of the OpenVPN client
 * library the app is built against (not available here). Written from the app's callers only.
 *
 * It does no OpenVPN protocol work: a CONNECT reads the first `remote HOST PORT` (and an optional
 * `http-proxy PHOST PPORT`) from the profile text, opens a TCP connection to the first hop,
 * through an HTTP proxy sends "CONNECT HOST:PORT", and on success counts as connected for as long
 * as the socket stays open. Events go to attached receivers on a single worker thread, in order.
 */
package net.openvpn.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.V2RayTunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Though it extends VpnService, it never builds a VPN interface with VpnService.Builder, so no
 * device traffic is routed through it, unlike a real VPN engine.
 */
public class OpenVPNService extends VpnService {
    private static final String TAG = "OpenVPN";
    private static final String ACTION_BIND = "net.openvpn.openvpn.BIND";
    private static final String ACTION_CONNECT = "net.openvpn.openvpn.CONNECT";
    private static final String ACTION_DISCONNECT = "net.openvpn.openvpn.DISCONNECT";
    private static final String CHANNEL_ID = "11011";
    private static final int NOTIFICATION_ID = 48998;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** True while connected. */
    public static volatile boolean ACTIVE;

    public interface EventReceiver {
        void event(EventMsg ev);

        void log(LogMsg l);

        PendingIntent get_configure_intent(int code);
    }

    public interface ConfigAdapter {
        String config();

        void closeResources();
    }

    public static class EventMsg {
        public final String name;
        public final String info;
        public final boolean error;

        public EventMsg(String name, String info, boolean error) {
            this.name = name;
            this.info = info;
            this.error = error;
        }

        @Override
        public String toString() {
            return name + (error ? " (error)" : "") + ": " + info;
        }
    }

    public static class LogMsg {
        public final String line;

        public LogMsg(String line) {
            this.line = line;
        }
    }

    public static class Profile {
        private final String name;

        public Profile(String name) {
            this.name = name;
        }

        public String get_name() {
            return name;
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
        private static final long serialVersionUID = 1L;
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }

        public UDPTunnel udpTunnel() {
            return udpTunnel;
        }

        public V2RayTunnel v2rayTunnel() {
            return v2rayTunnel;
        }

        public SlowDNSTunnel slowDnsTunnel() {
            return slowDnsTunnel;
        }

        public BugServer bugServer() {
            return bugServer;
        }
    }

    public UDPTunnel udpTunnel;
    public V2RayTunnel v2rayTunnel;
    public SlowDNSTunnel slowDnsTunnel;
    public BugServer bugServer;

    private final LocalBinder binder = new LocalBinder();
    private final List<EventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "OpenVPN-worker");
        t.setDaemon(true);
        return t;
    });
    private final Object lock = new Object();
    private volatile ConfigAdapter configAdapter;
    // The current connection and its generation; a bump marks older attempts and readers stale.
    private Socket socket;
    private int generation;

    @Override
    public void onCreate() {
        super.onCreate();
        udpTunnel = new UDPTunnel(this);
        v2rayTunnel = new V2RayTunnel(this);
        slowDnsTunnel = new SlowDNSTunnel(this);
        bugServer = new BugServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_BIND.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONNECT.equals(action)) {
            final String user = intent.getStringExtra("net.openvpn.openvpn.USERNAME");
            final String pass = intent.getStringExtra("net.openvpn.openvpn.PASSWORD");
            final int gen;
            synchronized (lock) {
                closeConnectionLocked();
                gen = generation;
            }
            post(() -> connect(gen, user, pass));
        } else if (ACTION_DISCONNECT.equals(action)) {
            synchronized (lock) {
                closeConnectionLocked();
            }
            post(() -> report("DISCONNECTED", "", false));
            ConfigAdapter adapter = configAdapter;
            if (adapter != null) {
                try {
                    adapter.closeResources();
                } catch (Exception e) {
                    Log.w(TAG, "closeResources failed: " + e);
                }
            }
            if (intent.getBooleanExtra("net.openvpn.openvpn.STOP", false)) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            closeConnectionLocked();
        }
        // queued events (such as the DISCONNECTED of a STOP) still go out
        worker.shutdown();
        super.onDestroy();
    }

    public void client_attach(EventReceiver r) {
        if (r != null && !receivers.contains(r)) {
            receivers.add(r);
        }
    }

    public void client_detach(EventReceiver r) {
        receivers.remove(r);
    }

    public boolean is_active() {
        return ACTIVE;
    }

    /**
     * This list always holds one fixed profile name, whatever the config adapter supplies, unlike
     * the library, which lists the profiles it has stored.
     */
    public ProfileList get_profile_list() {
        ProfileList list = new ProfileList();
        list.add(new Profile("apexvpn"));
        return list;
    }

    public void setConfigAdapter(ConfigAdapter a) {
        configAdapter = a;
    }

    public void start_notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("VPN")
                .setContentText(ACTIVE ? "Connected" : "Connecting")
                .setOngoing(true);
        for (EventReceiver r : receivers) {
            try {
                PendingIntent pi = r.get_configure_intent(0);
                if (pi != null) {
                    b.setContentIntent(pi);
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        startForeground(NOTIFICATION_ID, b.build());
    }

    // ---- worker side -------------------------------------------------------------------------

    private void connect(int gen, String user, String pass) {
        if (isStale(gen)) {
            return;
        }
        report("CONNECTING", "", false);
        // The credentials are only checked for emptiness here and are never sent anywhere, whereas
        // the real engine has the server authenticate them.
        if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
            report("AUTH_FAILED", "empty username or password", true);
            report("DISCONNECTED", "", false);
            return;
        }
        ConfigAdapter adapter = configAdapter;
        if (adapter == null) {
            fail(gen, "no profile");
            return;
        }
        Socket s = new Socket();
        try {
            String[] remote = null;
            String[] proxy = null;
            String profile = adapter.config();
            boolean inBlock = false;
            for (String raw : (profile == null ? "" : profile).split("\r?\n")) {
                String line = raw.trim();
                // Inline blocks such as certificates and keys are skipped unread here, while
                // OpenVPN uses them to set up the encrypted tunnel.
                if (line.startsWith("</")) {
                    inBlock = false;
                    continue;
                }
                if (line.startsWith("<")) {
                    inBlock = true;
                    continue;
                }
                if (inBlock || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                String[] p = line.split("\\s+");
                // Only the first remote line is used, and always over TCP; any proto directive and
                // further remotes are ignored, while OpenVPN can use UDP and falls back across the
                // listed remotes.
                if (remote == null && p[0].equals("remote") && p.length >= 2) {
                    remote = new String[] {p[1], p.length >= 3 ? p[2] : "1194"};
                } else if (proxy == null && p[0].equals("http-proxy") && p.length >= 3) {
                    proxy = new String[] {p[1], p[2]};
                }
            }
            if (remote == null) {
                fail(gen, "no remote in profile");
                return;
            }
            synchronized (lock) {
                if (gen != generation) {
                    return;
                }
                socket = s;
            }
            String[] hop = proxy != null ? proxy : remote;
            s.connect(new InetSocketAddress(hop[0], Integer.parseInt(hop[1])), CONNECT_TIMEOUT_MS);
            if (proxy != null) {
                String target = remote[0] + ":" + remote[1];
                OutputStream out = s.getOutputStream();
                out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                s.setSoTimeout(CONNECT_TIMEOUT_MS);
                InputStream in = s.getInputStream();
                String status = readLine(in);
                if (status == null) {
                    throw new IOException("proxy closed the connection");
                }
                String[] sp = status.split(" ");
                if (sp.length < 2 || !sp[1].equals("200")) {
                    closeQuietly(s);
                    fail(gen, status);
                    return;
                }
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    // skip response headers
                }
                s.setSoTimeout(0);
            }
            synchronized (lock) {
                if (gen != generation) {
                    closeQuietly(s);
                    return;
                }
                ACTIVE = true;
            }
            report("CONNECTED", remote[0] + ":" + remote[1], false);
            Thread reader = new Thread(() -> watch(gen, s), "OpenVPN-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            closeQuietly(s);
            String msg = e.getMessage();
            fail(gen, msg != null ? msg : e.toString());
        }
    }

    // Keeps reading the connected socket; when the peer closes it, the session ends.
    private void watch(int gen, Socket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) {
                // data is discarded
            }
        } catch (IOException ignored) {
        }
        boolean current;
        synchronized (lock) {
            current = gen == generation && socket == s;
            if (current) {
                closeConnectionLocked();
            }
        }
        if (current) {
            post(() -> report("DISCONNECTED", "connection closed by peer", false));
        }
    }

    private void fail(int gen, String reason) {
        if (isStale(gen)) {
            return;
        }
        report("CONNECTION_FAILED", reason, true);
        report("DISCONNECTED", "", false);
    }

    private boolean isStale(int gen) {
        synchronized (lock) {
            return gen != generation;
        }
    }

    private void report(String name, String info, boolean error) {
        EventMsg ev = new EventMsg(name, info, error);
        if (error) {
            Log.e(TAG, ev.toString());
        } else {
            Log.i(TAG, ev.toString());
        }
        LogMsg lm = new LogMsg(ev.toString());
        for (EventReceiver r : receivers) {
            try {
                r.log(lm);
                r.event(ev);
            } catch (Exception e) {
                Log.w(TAG, "receiver failed: " + e);
            }
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private void post(Runnable task) {
        try {
            worker.execute(task);
        } catch (Exception e) {
            Log.w(TAG, "worker gone: " + e);
        }
    }

    // Closes the current connection (if any) and makes every earlier attempt stale.
    private void closeConnectionLocked() {
        generation++;
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
        ACTIVE = false;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // Reads one CRLF/LF-terminated line byte by byte, so nothing past it is consumed.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
