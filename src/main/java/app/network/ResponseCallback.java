/*
 * ApiClient.get's OkHttp callback (code 21): reads the answer's body text, or null when the HTTP
 * status is not a success or the call failed, and hands it to the caller's callback on the given
 * (main-looper) handler.
 */
package app.network;

import android.os.Handler;

import java.io.IOException;

import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ResponseCallback implements Callback {
    public final Handler handler;
    public final int code;
    public final Function1 callback;

    public ResponseCallback(Handler handler, int code, Function1 callback) {
        this.handler = handler;
        this.code = code;
        this.callback = callback;
    }

    public void onFailure(Call call, IOException e) {
        deliver(null);
    }

    public void onResponse(Call call, Response response) {
        String text = null;
        try (Response answer = response) {
            if (answer.isSuccessful() && answer.body() != null) {
                text = answer.body().string();
            }
        } catch (IOException e) {
            text = null;
        }
        deliver(text);
    }

    private void deliver(String text) {
        handler.post(() -> callback.invoke(text));
    }
}
