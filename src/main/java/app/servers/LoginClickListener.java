/*
 * Click handler for the login screen chosen by action. Action 0 reads the username and password
 * fields and starts a login only when both are non-empty. Action 1 opens a dialog offering a
 * camera scan or a screenshot, and DialogClickHandler handles the pick. Any other action opens the
 * privacy screen.
 */
package app.servers;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.PrivacyActivity;
import com.pelrovik.vpn.R;

import kotlin.text.StringsKt;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int action;

    public void onClick(View view) {
        int initialValue;
        String user;
        String pass;
        switch(this.action) {
        case 0:
            initialValue = LoginActivity.INITIAL_VALUE;
            EditText usernameInput = activity.findViewById(R.id.usernameInput);
            // The username goes through StringsKt.trim before the emptiness check, while the password
            // is taken exactly as typed.
            user = StringsKt.trim(usernameInput.getText().toString()).toString();
            pass = ((EditText)this.activity.findViewById(R.id.passwordInput)).getText().toString();
            // Both must be non-empty after this; otherwise a short toast is shown and no login
            // starts.
            if (user.length() != 0 && pass.length() != 0) {
                this.activity.startLogin(user, pass);
            } else {
                Toast.makeText(this.activity, (CharSequence)"Enter username and password", 0).show();
            }
            break;
        case 1:
            initialValue = LoginActivity.INITIAL_VALUE;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            CharSequence[] options = new String[]{"Scan with camera", "Choose a screenshot"};
            // Option index 0 is the camera and 1 the screenshot; DialogClickHandler branches on
            // that index.
            DialogClickHandler listener = new DialogClickHandler(0, this.activity);
            builder.P.mItems = options;
            builder.P.mOnClickListener = listener;
            builder.create().show();
            break;
        default:
            initialValue = LoginActivity.INITIAL_VALUE;
            Intent privacyIntent = new Intent(this.activity, PrivacyActivity.class);
            this.activity.startActivity(privacyIntent);
        }
    }

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
