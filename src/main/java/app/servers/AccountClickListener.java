/*
 * Click handler by code: 0 the account row, which offers to sign out; signing out forgets the
 * user, password and expiry (the last user name stays for the login form), stops an active VPN and
 * goes back to LoginActivity.
 */
package app.servers;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.pelrovik.vpn.LoginActivity;
import com.pelrovik.vpn.MainActivity;

public final class AccountClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int code;
    public final String user;

    public AccountClickListener(MainActivity activity, int code, String user) {
        this.activity = activity;
        this.code = code;
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        new AlertDialog.Builder(activity)
                .setMessage("Sign out of " + this.user + "?")
                .setPositiveButton("Sign out", (dialog, which) -> {
                    activity.getPrefs().edit().remove("user").remove("pass").remove("expiry").apply();
                    if (activity.vpnHelper.isVpnActive()) {
                        activity.vpnHelper.stopTunnels();
                    }
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
