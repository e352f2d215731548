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

import java.util.regex.Pattern;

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
        I.d_2 requestBuilder = new I.d_2();
        requestBuilder.n(url);
        requestBuilder.h("User-Agent", "Skyline-Android");
        N1.v_2 request = requestBuilder.a();
        N1.t_2 client = (N1.t_2)httpClient.getValue();
        new R1.j_2(client, request).e(new ResponseCallback(mainHandler, 21, callback));
    }

    public static void post(JSONObject body, String path) {
        try {
            I.d_2 requestBuilder = new I.d_2();
            // The path is appended unchanged, so it must begin with a slash.
            requestBuilder.n("https://api.lumen.example".concat(path));
            requestBuilder.h("User-Agent", "Skyline-Android");
            Pattern pattern = N1.r_2.c;
            N1.r_2 jsonType = null;
            try {
                // If the media type fails to parse, jsonType stays null and the body is still
                // sent.
                jsonType = V1.l_2.z("application/json; charset=utf-8");
            } catch (final IllegalArgumentException e) {
            }

            String bodyStr = body.toString();
            requestBuilder.i("POST", V1.l_2.p(jsonType, bodyStr));
            N1.v_2 request = requestBuilder.a();
            N1.t_2 client = (N1.t_2)httpClient.getValue();
            new R1.j_2(client, request).e(new LogCallback(27));
        } catch (final Exception e) {
        }
    }

    static {
        // Built once when the class loads; both get and post draw their client from it.
        ClientConfig factory = new ClientConfig(0);
        httpClient = LazyKt.lazy(factory);
    }
}
