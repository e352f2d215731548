/*
 * The reach probe of one connect attempt: after the VPN comes up, reach() asks an app host for its
 * ping through the app's HTTP client, synchronously (EventRunnable 6 runs it on its own thread).
 * It answers true on 204 or 200, false on any other status or any error.
 */
package app.probe;

import app.servers.ApiClient;

import com.pelrovik.vpn.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ReachProbe {
    public static final String PING_URL = "https://app.example/av/ping";

    public final int attempt;
    public final MainActivity activity;

    public ReachProbe(int attempt, MainActivity activity) {
        this.attempt = attempt;
        this.activity = activity;
    }

    public boolean reach() {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(PING_URL);
            requestBuilder.header("User-Agent", "Skyline-Android");
            OkHttpClient client = (OkHttpClient) ApiClient.httpClient.getValue();
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                int status = response.code();
                return status == 204 || status == 200;
            }
        } catch (Throwable e) {
            return false;
        }
    }
}
