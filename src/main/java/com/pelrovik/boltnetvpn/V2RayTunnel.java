/*
 * Runs an xray-core child process with a local SOCKS5 inbound and a VLESS outbound, then routes
 * device traffic into it through a TUN interface. setVless must run first to build the JSON config
 * that start() writes to a temp file. A runner thread launches the binary and polls the SOCKS
 * port. Once the port answers, bringUpTun establishes the VPN interface and hands its descriptor
 * to the hev bridge. abort() and bringUpTun's failure path set the cancelled flag to stop restarts;
 * abort() and the runner's finally block release the process, the interface and the bridge.
 */
package com.pelrovik.boltnetvpn;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.pelrovik.vpn.MainActivity;

import hev.htproxy.TProxyService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs xray-core as a child process with a local SOCKS5 inbound and a
 * VLESS + WebSocket + TLS outbound, then brings up a TUN interface whose
 * traffic is handed to the SOCKS5 port by the hev tunnel service.
 */
public class V2RayTunnel {

  private static final String BIN_NAME     = "libxray.so";

  /** Local SOCKS5 port of the xray inbound; also used in the TUN bridge config. */
  private static final int SOCKS_PORT = 10808;

  /**
   * Volatile because abort() writes it on a caller thread while the runner and waitForSocks read
   * it in their loops.
   */
  private volatile boolean  cancelled;
  private Thread            runnerThread;
  private Process           process;
  /**
   * Holds the interface only between establish() and detachFd(); once detached it stays null, so
   * releaseResources closes it only when setup failed in between.
   */
  private ParcelFileDescriptor parcelFD;
  private JSONObject        jsonConfig;
  private final OpenVPNService mService;
  private String serverHost = "";
  public V2RayTunnel(OpenVPNService mService){
    this.mService = mService;
  }

  /**
   * Promotes the VPN service to the foreground with a notification that opens MainActivity; on
   * Android O and later a channel is created first, since notifications need one there.
   */
  private void alert(String title, String text, boolean ongoing) {
    Intent notificationIntent = new Intent(mService, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent pendingIntent = PendingIntent.getActivity(mService, 0, notificationIntent, flags);
    NotificationManager notificationManager = (NotificationManager) this.mService.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel notificationChannel = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationChannel = new NotificationChannel("11011", mService.getText(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService);
    notificationBuilder.mNotification.icon = R.mipmap.icon;
    notificationBuilder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
    notificationBuilder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(text);
    notificationBuilder.setOngoing(ongoing);
    notificationBuilder.mContentIntent = pendingIntent;
    notificationBuilder.mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
    notificationBuilder.mChannelId = "11011";

    Notification notification = notificationBuilder.build();
    mService.startForeground(48998, notification);
  }

  /* ── Configuration ─────────────────────────────────────────────────────── */

  private static void addRoutesExcluding(VpnService.Builder builder, ArrayList<IPV4Address> excludelist)
  {
    // Removes duplicates through a HashSet and sorts, so the sweep below sees entries in ascending
    // order.
    Set<IPV4Address> excludes = new HashSet<IPV4Address>(excludelist);
    excludelist.clear();
    excludelist.addAll(excludes);
    IPV4Address.sortList(excludelist);

    // Throws on an empty list; baseExclude always supplies entries, so callers must pass it or a
    // superset. The sweep starts just past the first entry's highest address.
    IPV4Address last = excludelist.get(0).getHighestAddress().next();
    for (IPV4Address each : excludelist) {
      if (last.getValue() < each.getValue()) {
        ArrayList<String> includeNetworks = CIDRUtil.range2cidrlist((new IPV4Address(last.getValue()).toString()), (new IPV4Address(each.getValue() - 1).toString()));
        for (String cidr : includeNetworks) {
          String[] parts = cidr.split("/");
          builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        }
        if (each.getHighestAddress() != null)
          last = each.getHighestAddress().next();
        else
          last = each.next();
      } else if (each.getHighestAddress() != null) {
        last = each.getHighestAddress().next();
      }
    }
  }

  /**
   * Private, loopback, link-local, shared, multicast, reserved and broadcast ranges, so local and
   * special traffic never enters the tunnel.
   */
  private static ArrayList<IPV4Address> baseExclude(){
    ArrayList<IPV4Address> excludeAddresses = new ArrayList<IPV4Address>();

    excludeAddresses.add(new IPV4Address("0.0.0.0").setSubnetMask(8));
    excludeAddresses.add(new IPV4Address("10.0.0.0").setSubnetMask(8));
    excludeAddresses.add(new IPV4Address("100.64.0.0").setSubnetMask(10));
    excludeAddresses.add(new IPV4Address("127.0.0.0").setSubnetMask(8));

    excludeAddresses.add(new IPV4Address("169.254.0.0").setSubnetMask(16));
    excludeAddresses.add(new IPV4Address("172.16.0.0").setSubnetMask(12));
    excludeAddresses.add(new IPV4Address("192.168.0.0").setSubnetMask(16));
    excludeAddresses.add(new IPV4Address("224.0.0.0").setSubnetMask(4));
    excludeAddresses.add(new IPV4Address("240.0.0.0").setSubnetMask(4));
    excludeAddresses.add(new IPV4Address("255.255.255.255").setSubnetMask(32));

    return excludeAddresses;
  }
  private File binary() {
    File binFile =
            new File(mService.getApplicationInfo().nativeLibraryDir, BIN_NAME);


    // The file under nativeLibraryDir may lack the execute bit, and Runtime.exec needs it.
    if (binFile.exists() && !binFile.canExecute()) {
      binFile.setReadable(true);
      binFile.setExecutable(true);
    }
    return binFile;
  }
  private void bringUpTun() {
    try {
      // A restart after the binary exited stops the previous run's bridge first.
      releaseResources();
      VpnService.Builder builder = mService.new Builder();
        builder.addAddress("10.11.12.13", 32);
        builder.addDnsServer("8.8.8.8");
        builder.addDnsServer("8.8.4.4");
       builder.setMtu(1400);

       ArrayList<IPV4Address> excludedIPv4 = baseExclude();
      try {
          // Excluding this app keeps xray's own connection to the server from looping back into
          // the tunnel.
          builder.addDisallowedApplication(mService.getPackageName());
        } catch (Exception ex) {
          // Without per-app exclusion, keep the server address itself off the tunnel.
          try{
            InetAddress hostInet = InetAddress.getByName(serverHost);
            excludedIPv4.add(new IPV4Address(hostInet.getHostAddress()).setSubnetMask(32));
          } catch (Exception e){}
        }
      addRoutesExcluding(builder, excludedIPv4);

      {
        parcelFD = builder.establish();
        // The MTU, IPv4 address and SOCKS port here must match the builder settings above and
        // SOCKS_PORT, or the bridge will not line up with the interface or the xray inbound.
        String configureString  = "tunnel:\n  mtu: 1400\n  ipv4: 10.11.12.13\nsocks5:\n  port: 10808\n  address: 127.0.0.1\n  udp: 'udp'\nmisc:\n  task-stack-size: 65536\n  log-level: warn\n";
        File   cfgile = File.createTempFile("hev", ".yml",
                mService.getCacheDir());
        try (FileOutputStream stream = new FileOutputStream(cfgile)) {
          stream.write(configureString.getBytes());
        }
        final String cfgPath = cfgile.getCanonicalPath();
        // Detaching hands ownership of the descriptor to the native bridge. Clearing parcelFD
        // stops releaseResources from closing a descriptor the bridge now uses.
        final int tunFd = parcelFD.detachFd();
        parcelFD = null;
        // Running the bridge on its own thread lets this method return to the runner, which then
        // waits on the xray process.
        Thread tproxy = new Thread(new Runnable() {
          @Override
          public void run() {
            TProxyService.TProxyStartService(cfgPath, tunFd);
          }
        });
        tproxy.start();
        alert("Bela VPN", "Connected", true);
        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTED);
        }
      } catch (Exception e){
          // Any setup failure sets cancelled and kills xray. process.waitFor() in the runner then
          // returns and the loop exits instead of restarting.
          cancelled = true;
          if (process != null) {
            process.destroy();
          }
      }
  }

  /**
   * Consumes a child output stream on its own thread so a full pipe cannot stall xray.
   */
  private void drain(final InputStream in) {
    new Thread(new Runnable() {
      @Override public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try { while (reader.readLine() != null) {} } catch (Exception e) {}
      }
    }).start();
  }

  /* ── Teardown ──────────────────────────────────────────────────────────── */
  private void releaseResources() {
    // Each step swallows its own exception, so teardown continues even if the bridge was never
    // started.
    try {TProxyService.TProxyStopService();} catch (Exception e) {}
    try {
      if (parcelFD != null) parcelFD.close();
    } catch (Exception e) {
    }
    parcelFD = null;
  }

  /** Polls 127.0.0.1:SOCKS_PORT until it accepts or the timeout runs out. */
  private boolean waitForSocks(int timeoutMs) {
    // A refused connection fails fast, so each failed attempt costs about the 200 ms sleep, giving
    // roughly 40 tries in 8000 ms; a cancel ends the wait early with false.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < deadline && !cancelled) {
      try (Socket probe = new Socket()) {
        probe.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT), 400);
        return true;
      } catch (Exception notYet) {
        try { Thread.sleep(200); } catch (Exception ignored) {}
      }
    }
    return false;
  }

  /* ── Tunnel lifecycle ──────────────────────────────────────────────────── */

  public void abort() {
    // Setting cancelled before destroying the process stops the runner from restarting the binary
    // when its waitFor returns.
    cancelled = true;
    try {
      if (process != null) process.destroy();
      if (runnerThread != null) {
        // Interrupting ends a runner sleeping in its restart pause, so it cannot relaunch the
        // binary after a new start(). Waits at most 1.5 s for the runner; the finally block
        // releases resources whether or not it has finished.
        runnerThread.interrupt();
        try { runnerThread.join(1500); } catch (Exception ignored) {}
      }
    } finally {
      releaseResources();
      process = null;
    }
  }

  /**
   * Builds the xray JSON: one SOCKS inbound on the local port and a
   * VLESS + WebSocket + TLS outbound to the given server.
   */
  public void setVless(String host, int port, String id, String path, String wsHost, String sni){
    // Kept for bringUpTun, which resolves it to exclude the server when per-app exclusion fails.
    serverHost = host;
    JSONObject sockIN = null, tpOUT = null, secureTP = null;

    try {
      JSONObject user = new JSONObject()
              .put("id", id)
              .put("encryption", "none");

      JSONObject vnext = new JSONObject()
              .put("address", host).put("port", port)
              .put("users", new JSONArray().put(user));

      // The TLS settings pin a fixed peer certificate digest alongside the SNI name.
      JSONObject tlsCfg = new JSONObject()
              .put("serverName", sni)
              .put("pinnedPeerCertSha256", "24a69325d47e4ef1b3b78d016f5789184c8dc5b9ad06dd0a33c196301a0fdaa7");

      JSONObject nwCfg = new JSONObject()
              .put("path", path)
              .put("headers", new JSONObject()
                      .put("Host", wsHost));

      secureTP = new JSONObject()
              .put("network", "ws")
              .put("security", "tls")
              .put("tlsSettings", tlsCfg)
              .put("wsSettings", nwCfg);

      JSONObject proto = new JSONObject()
              .put("vnext", new JSONArray().put(vnext));

      tpOUT = new JSONObject()
              .put("protocol", "vless")
              .put("settings", proto)
              .put("streamSettings", secureTP);

      sockIN = new JSONObject()
              .put("tag", "socks")
              .put("port", SOCKS_PORT)
              .put("listen", "127.0.0.1")
              .put("protocol", "socks")
              .put("settings", new JSONObject().put("udp", true).put("auth", "noauth"));

      JSONObject logCfg  = new JSONObject().put("loglevel", "warning");

      jsonConfig = new JSONObject()
              .put("log", logCfg)
              .put("inbounds", new JSONArray().put(sockIN))
              .put("outbounds", new JSONArray().put(tpOUT));

    } catch (Exception e) {
      // On a JSON error jsonConfig keeps its previous value, which is null if setVless never
      // succeeded, and start() then reports DISCONNECTED.
      e.printStackTrace(new PrintStream(System.out));
    }
  }

  /**
   * Runs the xray-core binary, waits for its SOCKS inbound to accept, then
   * brings up the TUN interface; restarts the binary until cancelled.
   */
  public void start() {
    // Without a config there is nothing to run, so the state is reported at once and no thread
    // starts.
    if(jsonConfig == null){
      UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.DISCONNECTED);
      return;
    }
    // Stops any earlier run first, then clears cancelled, which abort() leaves true, before the
    // new thread starts, so an abort() right after start() still stops it.
    abort();   // clean state before starting
    cancelled = false;

    mService.start_notification();
    runnerThread = new Thread(new Runnable() {
      @Override public void run() {
        File tmpCfg = null;
        try {
          UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTING);
          tmpCfg = File.createTempFile("xcfg", ".json", mService.getCacheDir());
          // Overwrites rather than appends, so the file holds exactly the current JSON.
          try (FileOutputStream fos = new FileOutputStream(tmpCfg.getCanonicalPath(),
                                                           /* append= */ false)) {
            fos.write(jsonConfig.toString().getBytes());
            fos.flush();
          }

          /* Spawn, wait for SOCKS → bringUpTun() → wait for exit; retry after a pause. */
          while (!cancelled) {
            // The command is rebuilt on every pass, which also reapplies the execute bit through
            // binary().
            String runcmd= binary().getCanonicalPath() + " run -c " + tmpCfg.getCanonicalPath();
            process = Runtime.getRuntime().exec(runcmd);
            drain(process.getInputStream());
            drain(process.getErrorStream());

            // The TUN interface comes up only after xray accepts on the SOCKS port, so the bridge
            // never points at a closed port.
            if (waitForSocks(8000) && !cancelled) {
              bringUpTun();
            }

            process.waitFor();     // ride out until the binary exits
            if (cancelled) break;
            // Pauses 4 s before relaunching after an unexpected exit, so a crashing binary does
            // not restart in a tight loop.
            Thread.sleep(4000);
          }
        } catch (Exception ex) {
          ex.printStackTrace(new PrintStream(System.out));
        } finally {
          // Runs on every exit path, including exceptions. It removes the config file, frees the
          // interface and drops foreground status; start() clears cancelled for the next run.
          if (tmpCfg != null) { try { tmpCfg.delete(); } catch (Exception ignored) {} }
          releaseResources();
          mService.stopForeground(true);
          UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.DISCONNECTED);
        }
      }
    });
    runnerThread.start();
  }
}
