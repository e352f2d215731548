/*
 * ApiClient.post's OkHttp callback (code 27): the caller never hears of the outcome, so it is only
 * logged (tag "Apex"); the response is closed.
 */
package app.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class LogCallback implements Callback {
    public final int code;

    public LogCallback(int code) {
        this.code = code;
    }

    public void onFailure(Call call, IOException e) {
        Log.w("Apex", "post " + call.request().url() + " failed: " + e);
    }

    public void onResponse(Call call, Response response) {
        Log.i("Apex", "post " + call.request().url() + " -> " + response.code());
        response.close();
    }
}
