/*
 * Callback of ApiClient.get on the main screen by code: 0 the account answer (an ok or expired
 * account shows its expiry date in the target TextView and keeps it in the prefs), 2 version.json
 * (parsed and handed to the target app.tasks.ActivityCallback). No answer changes nothing.
 */
package app.servers;

import android.widget.TextView;

import app.tasks.ActivityCallback;

import com.pelrovik.vpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseHandler implements Function1 {
    public final MainActivity activity;
    public final Object target;
    public final int code;

    public ResponseHandler(MainActivity activity, Object target, int code) {
        this.activity = activity;
        this.target = target;
        this.code = code;
    }

    @Override
    public Object invoke(Object body) {
        if (body == null) {
            return Unit.INSTANCE;
        }
        JSONObject json;
        try {
            json = new JSONObject((String) body);
        } catch (JSONException e) {
            return Unit.INSTANCE;
        }
        if (this.code == 0) {
            String status = json.optString("status");
            if (status.equals("ok") || status.equals("expired")) {
                String expiry = json.optString("expiry", "");
                this.activity.getPrefs().edit().putString("expiry", expiry).apply();
                MainActivity.showExpiry((TextView) this.target, this.activity, expiry);
            }
        } else {
            ((ActivityCallback) this.target).onActivityResult(json);
        }
        return Unit.INSTANCE;
    }
}
