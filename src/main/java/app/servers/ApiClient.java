/*
 * Static HTTP helpers that share one client holder. get sends a GET with the app user agent and
 * passes the response to a callback through a main-looper handler. post sends a JSON body to a
 * fixed API base plus path, logs the outcome and never reports errors to its caller.
 */
package app.servers;

import android.os.Handler;
import android.os.Looper;

import app.logging.LogCallback;
import app.network.ResponseCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public abstract class ApiClient {
    public static final Lazy httpClient;

    public static void get(String url, Function1 callback) {
        // A new main-looper handler per call lets ResponseCallback bring the result back to the UI
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("User-Agent", "Skyline-Android");
        Request request = requestBuilder.build();
        OkHttpClient client = (OkHttpClient)httpClient.getValue();
        client.newCall(request).enqueue(new ResponseCallback(mainHandler, 21, callback));
    }

    public static void post(JSONObject body, String path) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            // The path is appended unchanged, so it must begin with a slash.
            requestBuilder.url("https://api.lumen.example".concat(path));
            requestBuilder.header("User-Agent", "Skyline-Android");
            MediaType jsonType = null;
            try {
                // If the media type fails to parse, jsonType stays null and the body is still
                // sent.
                jsonType = MediaType.get("application/json; charset=utf-8");
            } catch (final IllegalArgumentException e) {
            }

            String bodyStr = body.toString();
            requestBuilder.method("POST", RequestBody.create(bodyStr, jsonType));
            Request request = requestBuilder.build();
            OkHttpClient client = (OkHttpClient)httpClient.getValue();
            client.newCall(request).enqueue(new LogCallback(27));
        } catch (final Exception e) {
        }
    }

    static {
        // Built once when the class loads; both get and post draw their client from it.
        HttpClientFactory factory = new HttpClientFactory(0);
        httpClient = LazyKt.lazy(factory);
    }
}
