/*
 * Stand-in for hev.htproxy.TProxyService, the JNI bridge of the hev-socks5-tunnel native library
 * (TUN device to SOCKS5), which is not available here. Written from the app's callers only.
 *
 * Nothing is forwarded: start reads the YAML config file, records the service as running and
 * logs it, then returns; stop clears that record.
 */
package hev.htproxy;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TProxyService {
    private static final String TAG = "TProxyService";

    private static volatile boolean running;
    private static volatile int tunFd = -1;

    public static void TProxyStartService(String configPath, int fd) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "cannot read config " + configPath + ": " + e);
            return;
        }
        tunFd = fd;
        running = true;
        Log.i(TAG, "started: fd=" + fd + " config=" + configPath + "\n" + text);
    }

    public static void TProxyStopService() {
        if (running) {
            Log.i(TAG, "stopped: fd=" + tunFd);
        }
        running = false;
        tunFd = -1;
    }
}
