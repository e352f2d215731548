/*
 * Takes account.php's answer to a sign-in (JSON text, or null when no answer came). Status "ok"
 * saves the user, password, last_user and expiry in the prefs, opens MainActivity and finishes the
 * login screen. Anything else shows the answer's message (or a no-answer note when there is no
 * readable answer) in msg, fades it out after four seconds through TextViewRunnable 1, and enables
 * the login button again.
 */
package app.servers;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginCallback implements Function1 {
    public static final String NO_ANSWER = "No answer from the server. Check your connection.";

    public final TextView button;
    public final LoginActivity activity;
    public final String user;
    public final String pass;
    public final TextView msg;

    public LoginCallback(TextView button, LoginActivity activity, String user, String pass, TextView msg) {
        this.button = button;
        this.activity = activity;
        this.user = user;
        this.pass = pass;
        this.msg = msg;
    }

    public Object invoke(Object value) {
        String text = (String) value;
        JSONObject answer = null;
        if (text != null) {
            try {
                answer = new JSONObject(text);
            } catch (JSONException e) {
                // an unreadable answer counts as no answer
                answer = null;
            }
        }

        if (answer != null && "ok".equals(answer.optString("status"))) {
            VpnUtils.getPrefs(activity).edit()
                    .putString("user", user)
                    .putString("pass", pass)
                    .putString("last_user", user)
                    .putString("expiry", answer.optString("expiry"))
                    .apply();
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        } else {
            msg.setText(answer != null ? answer.optString("message", NO_ANSWER) : NO_ANSWER);
            msg.setAlpha(1.0F);
            msg.setVisibility(View.VISIBLE);
            msg.postDelayed(new TextViewRunnable(msg, 1), 4000L);
            button.setEnabled(true);
        }
        return Unit.INSTANCE;
    }
}
