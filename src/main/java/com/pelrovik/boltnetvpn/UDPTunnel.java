/*
 * Runs a bundled native UDP proxy client as a child process. Once the client reports a connection,
 * the code builds the Android VPN interface and routes it through the client's local SOCKS
 * listener via Tun2Socks. start() first aborts any previous run. A runner thread then writes the
 * JSON config to a temporary cache file, launches the client with -c, and relaunches it five
 * seconds after each exit until cancelled. A LineStreamer thread passes the client's stdout to
 * TunnelLineListener, which builds the interface on a line ending in "Connected" and cancels on
 * "auth error". The volatile cancelled flag, the current process and the interface descriptor are
 * shared by these threads and abort().
 */
package com.pelrovik.boltnetvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.welnelin.headertun.Tun2Socks;
import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

import lombok.SneakyThrows;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPTunnel {
    private static final String BIN_NAME = "libhysteria.so";
    public static final String AUTH_STR = "AUTH_STR";
    private final OpenVPNService mService;
    private Process process;
    
    private JSONObject jsonConfig;
    private ParcelFileDescriptor parcelFD;
    private volatile boolean cancelled;
    private Thread runnerThread;

    /**
     * Ranges kept off the VPN interface. The server's address is appended on every connect, so
     * entries pile up across connections and are deduplicated in excludePrivateRoutes.
     */
    private static final ArrayList<IPV4Address> ROUTE_EXCLUDE_LIST = new ArrayList<>();
    
    /**
     * Adds a route for every gap between the excluded ranges, so only those ranges bypass the
     * tunnel. The list is first deduplicated through a HashSet, which relies on IPV4Address
     * equality, and then sorted. get(0) throws on an empty list.
     */
    public static void excludePrivateRoutes(VpnService.Builder builder) {
        HashSet<IPV4Address> set = new HashSet<>(ROUTE_EXCLUDE_LIST);
        ROUTE_EXCLUDE_LIST.clear();
        ROUTE_EXCLUDE_LIST.addAll(set);
        IPV4Address.sortList(ROUTE_EXCLUDE_LIST);
        IPV4Address last = ROUTE_EXCLUDE_LIST.get(0).getHighestAddress().next();
        for (IPV4Address address : ROUTE_EXCLUDE_LIST) {
            // A range that starts at or before last overlaps or touches the covered span. It adds
            // no route and only moves last past its end.
            if (last.getValue() >= (address.getValue())) {
                if (address.getHighestAddress() != null)
                    last = address.getHighestAddress().next();
                continue;
            }
            for (String cidr : CIDRUtil.range2cidrlist(new IPV4Address(last.getValue()).toString(),
                    new IPV4Address(address.getValue() - 1).toString())) {
                String[] split = cidr.split("/");
                builder.addRoute(split[0],
                        Integer.parseInt(split[1]));
            }
            // A single address added without a mask has no highest address, so last moves just
            // past the address itself.
            if (address.getHighestAddress() != null)
                last = address.getHighestAddress().next();
            else last = address.next();
        }
    }

    static {
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("0.0.0.0")
                .setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("10.0.0.0")
                .setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("100.64.0.0")
                .setSubnetMask(10));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("127.0.0.0")
                .setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("169.254.0.0")
                .setSubnetMask(16));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("172.16.0.0")
                .setSubnetMask(12));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.0.0")
                .setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.2.0")
                .setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.88.99.0")
                .setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.168.0.0")
                .setSubnetMask(16));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.18.0.0")
                .setSubnetMask(15));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.51.100.0")
                .setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("203.0.113.0")
                .setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("224.0.0.0")
                .setSubnetMask(4));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("240.0.0.0")
                .setSubnetMask(4));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("255.255.255.255")
                .setSubnetMask(32));
    }
    public UDPTunnel(OpenVPNService service) {
        mService = service;
        try {
            // Default client config. The socks5 listen address must match the SOCKS address that
            // startTun2Socks passes on. setServer and setAuthStr overwrite server and auth_str. If
            // parsing fails, jsonConfig stays null.
            jsonConfig = new JSONObject(
                    "{\n" +
                            "  \"server\": \"203.0.113.10:20000-50000\",\n" +
                            "  \"obfs\": \"OBFS_PASSWORD_PLACEHOLDER\",\n" +
                            "  \"auth_str\": \"AUTH_STRING_PLACEHOLDER\",\n" +
                            "  \"up_mbps\": 1,\n" +
                            "  \"down_mbps\": 1,\n" +
                            "  \"retry\": 3,\n" +
                            "  \"retry_interval\": 1,\n" +
                            "   \"socks5\": {\n" +
                            "        \"listen\": \"127.0.0.1:11011\"\n" +
                            "    },\n" +
                            "  \"http\": {\n" +
                            "      \"listen\": \"127.0.0.1:8989\"\n" +
                            "  },\n" +
                            "  \"insecure\": false,\n" +
                            "  \"ca\": \"\",\n" +
                            "  \"recv_window_conn\": 196608,\n" +
                            "  \"recv_window\": 196608\n" +
                            "}");
        } catch (Exception ignored) {}
    }

    public File binary() {
        File ret = new File(mService.getApplicationInfo().nativeLibraryDir, BIN_NAME);
        // Permissions are only changed when the file exists but is not executable, and the results
        // of the set calls are not checked.
        if (ret.exists() && !ret.canExecute()) {
            ret.setReadable(true);
            ret.setExecutable(true);
            ret.setWritable(true);
            ret.setWritable(true, true);
        }
        return ret;
    }

    public void start() {
        // abort() waits for any earlier runner to finish and releases its interface before
        // cancelled is cleared for the new run.
        abort();
        cancelled = false;
        mService.start_notification();

        runnerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = null;
                try {
                    // The config is written once per start(). Later setServer or setAuthStr calls
                    // only take effect on the next start().
                    temp = File.createTempFile("config", ".json", mService.getCacheDir());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(temp.getCanonicalPath(), false)) {
                        fileOutputStream.write(jsonConfig.toString().getBytes());
                        fileOutputStream.flush();
                    }
                    while (!cancelled) {
                        alert("Apex VPN", "UDP Tunnel: Connecting", false);
                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTING);
                        // Only stdout is read. The listener runs on the streamer's thread, not on
                        // this one.
                        process = Runtime.getRuntime().exec(binary().getCanonicalPath() + " -c " + temp.getCanonicalPath());
                        new LineStreamer(process.getInputStream(), new TunnelLineListener()).start();
                        Process result = process;
                        result.waitFor();

                        // Cancellation ends the loop, whether it comes from abort(), an auth error
                        // or a failed setup. Otherwise the client is relaunched after five
                        // seconds.
                        if (cancelled) {
                            break;
                        }
                        Thread.sleep(5000);
                    }
                    releaseResources();
                    cancelled = false;
                } catch (Exception e) {
                    e.printStackTrace(new PrintStream(System.out));
                    releaseResources();
                    cancelled = false;
                } finally {
                    // Runs on every exit path: it deletes the config file, removes the foreground
                    // notification and reports DISCONNECTED.
                    if (temp != null) {
                        try {
                            temp.delete();
                        } catch (Exception ignored) {
                        }
                    }
                    // Stop the foreground UI
                    mService.stopForeground(true);
                    UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.DISCONNECTED);
                }
            }

            public class TunnelLineListener implements LineListener {
                @Override
                public void onReadLine(String line) {
                    // The previous interface and Tun2Socks are torn down before a new interface is
                    // built. This way a client reconnect replaces them instead of stacking a
                    // second set.
                    if (line.endsWith("Connected")) {
                        releaseResources();
                        VpnService.Builder builder = mService.new Builder();
                        builder.addAddress("10.11.12.13", 32);
                        builder.addDnsServer("8.8.8.8");
                        builder.addDnsServer("8.8.4.4");
                        ROUTE_EXCLUDE_LIST.add(new IPV4Address(jsonConfig.optString("server").split(":")[0]));
                        excludePrivateRoutes(builder);

                        parcelFD = builder.establish();
                        try {
                            // Tun2Socks.Start calls the native run method on the calling thread.
                            // Giving it its own thread keeps this line reader free.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    startTun2Socks();
                                }
                            }).start();

                            alert("Boltnet", "UDP Tunnel: Connected", true);
                            UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTED);
                        } catch (Exception e) {
                            cancelled = true;
                            process.destroy();
                        }
                    }
                    // An authentication failure is final. Because cancelled is set, the loop stops
                    // once the killed process's waitFor returns.
                    if (line.contains("auth error")) {
                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED);
                        cancelled = true;
                        process.destroy();
                    }
                }

                public void startTun2Socks() {
                    Tun2Socks.Start(parcelFD,
                            1500,
                            "10.11.12.14",
                            "255.255.255.0",
                            "127.0.0.1:11011",
                            "127.0.0.1:7300",
                            false);
                }
            }
        });
        runnerThread.start();
    }


    /**
     * Shows or replaces the foreground notification with id 48998, which keeps the service in the
     * foreground. Tapping the notification brings MainActivity to the top. On Android O and later
     * the channel is created on every call, and an existing channel with the same id is left as it
     * is.
     */
    public void alert(String title, String message, boolean on) {
        Intent intent = new Intent(mService, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else
            contentIntent = PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channel name string resource
            NotificationChannel chan = new NotificationChannel("11011", mService.getText(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            chan.setSound(null, null);
            mNotifyMgr.createNotificationChannel(chan);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mService);
        // notification icon resource
        Bitmap largeIcon = BitmapFactory.decodeResource(mService.getResources(), R.mipmap.icon);
        IconCompat iconCompat = null;
        if (largeIcon != null) {
            // Before Android 8.1, an oversized large icon is scaled by the smaller of the two
            // ratios, which keeps its aspect. A 256x128 bitmap against 64x64 limits gets ratio
            // 0.25 and becomes 64x32. Math.max guards against a zero dimension.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                Resources res = mBuilder.mContext.getResources();
                // large icon size limits
                int width = res.getDimensionPixelSize(R.dimen.notification_large_icon_width);
                int height = res.getDimensionPixelSize(R.dimen.notification_large_icon_height);
                if (largeIcon.getWidth() > width || largeIcon.getHeight() > height) {
                    double ratio = Math.min((double) width / Math.max(1, largeIcon.getWidth()),
                            (double) height / Math.max(1, largeIcon.getHeight()));
                    largeIcon = Bitmap.createScaledBitmap(largeIcon,
                            (int) Math.ceil(largeIcon.getWidth() * ratio),
                            (int) Math.ceil(largeIcon.getHeight() * ratio),
                            true);
                }
            }
            iconCompat = IconCompat.createWithBitmap(largeIcon);
        }
        mBuilder.mLargeIcon = iconCompat;
        Notification notification = mBuilder.mNotification;
        notification.icon = R.mipmap.icon;
        notification.tickerText = NotificationCompat.Builder.limitCharSequenceLength(message);
        notification.when = System.currentTimeMillis();
        mBuilder.setOngoing(on);
        mBuilder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        mBuilder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(message);
        mBuilder.mContentIntent = contentIntent;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        mBuilder.mChannelId = "11011";
        mBuilder.mColor = mService.getResources().getColor(R.color.accent);
        mService.startForeground(48998, mBuilder.build());
    }

    public void setServer(String server) throws JSONException {
        jsonConfig.put("server", server);
    }

    /**
     * SneakyThrows rethrows any JSONException from put without declaring it.
     */
    @SneakyThrows
    public void setAuthStr(String authStr) {
        jsonConfig.put("auth_str", authStr);
    }

    /**
     * Closes the interface descriptor and ignores any failure, including a null descriptor before
     * the first connect. Tun2Socks is stopped in every case.
     */
    public void releaseResources() {
        try {
            parcelFD.close();
        } catch (Exception exception) {
        } finally {
            Tun2Socks.Stop();
        }
    }

    /**
     * Destroying the process makes the runner's waitFor return. The first join can still wait up
     * to the five-second retry pause before the loop sees cancelled. Resources are released, and
     * the thread interrupted and joined, even if that wait fails. Calling this on the runner
     * thread itself would make join wait forever.
     */
    public void abort() {
        cancelled = true;
        try {
            if (process != null) process.destroy();
            if (runnerThread != null) {

                try {
                    runnerThread.join();
                } catch (Exception ignored) {
                }
            }
        } finally {
            releaseResources();
            process = null;
            if (runnerThread != null) {
                runnerThread.interrupt();
                try {
                    runnerThread.join();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public interface LineListener {
        void onReadLine(String line);
    }

    /**
     * Reads lines on a new thread and hands each one to the listener until end of stream or an
     * error, then closes the reader.
     */
    public static class LineStreamer {

        final BufferedReader bufferedReader;
        final LineListener readLine;

        public LineStreamer(InputStream inputStream, LineListener lineListener) {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            readLine = lineListener;
        }

        public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) break;
                            readLine.onReadLine(line);
                        }
                        bufferedReader.close();
                    } catch (Exception e) {
                        try {
                            bufferedReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }).start();
        }
    }


}
