package com.pelrovik.vpn;

import H1.e_2;
import H1.m_2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.C_2;

import b.f_2;

import com.pelrovik.boltnetvpn.Encryption;

import f.i_2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import app.servers.ApiClient;
import app.servers.LoginCallback;
import app.servers.LoginClickListener;
import app.servers.LoginResultCallback;
import app.servers.VpnUtils;
import app.servers.ValueProvider;

import com.journeyapps.barcodescanner.ScanOptions;

import o1.a_2;
import o1.d_2;

import org.json.JSONObject;

/** Login screen: manual login, deep-link login and QR-code login. */
public final class LoginActivity extends i_2 {
    public static final int INITIAL_VALUE = 0;

    public final d_2 prefsProvider = new d_2(new ValueProvider(this, 3));

    public final f_2 intentLauncher = j(new C_2(3), new LoginResultCallback(this, 0));

    public final f_2 permissionLauncher = j(new C_2(1), new LoginResultCallback(this, 1));

    public final f_2 scanLauncher = j(new C_2(5), new LoginResultCallback(this, 2));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_ApexVPN);
        super.onCreate(savedInstanceState);

        boolean linked = false;
        Intent deep = getIntent();
        if (deep != null) {
            Uri uri = deep.getData();
            if (uri != null && "apexvpn".equals(uri.getScheme()) && "login".equals(uri.getHost())) {
                String qr_u = uri.getQueryParameter("u");
                String qr_p = uri.getQueryParameter("p");
                if (qr_u != null && !e_2.y0(qr_u) && qr_p != null && !e_2.y0(qr_p)) {
                    // startLogin works on the login screen's views
                    setContentView(R.layout.activity_login);
                    startLogin(qr_u, qr_p);
                    linked = true;
                }
            }
        }

        SharedPreferences prefs = (SharedPreferences) prefsProvider.a();
        String savedUser = prefs.getString("user", "");
        if (!linked && savedUser != null && !e_2.y0(savedUser)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        if (!linked) setContentView(R.layout.activity_login);

        String lastUser = ((SharedPreferences) prefsProvider.a()).getString("last_user", "");
        if (lastUser == null) lastUser = "";
        if (!e_2.y0(lastUser)) {
            EditText u = findViewById(R.id.usernameInput);
            u.setText(lastUser);
            u.setSelection(lastUser.length());
        }

        ((TextView) findViewById(R.id.login)).setOnClickListener(new LoginClickListener(this, 0));
        ((TextView) findViewById(R.id.privacy)).setOnClickListener(new LoginClickListener(this, 2));

        VpnUtils.applyFonts(getWindow() != null ? getWindow().getDecorView() : null);

        ((TextView) findViewById(R.id.scan)).setOnClickListener(new LoginClickListener(this, 1));
    }

    public final void launchQrScanner() {
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
        scanOptions.setPrompt("");
        scanOptions.setBeepEnabled(false);
        scanOptions.setOrientationLocked(true);
        scanOptions.setCaptureActivity(ScanActivity.class); // custom capture shell
        scanLauncher.x(scanOptions);
    }

    public static a_2 parseCredentials(String data) {
        data = e_2.K0(data).toString();
        try {
            String user = null;
            String pass = null;

            // URL formats
            if (m_2.p0(data, "apexvpn://", true) || m_2.p0(data, "http", true)) {
                Uri uri = Uri.parse(data);
                user = uri.getQueryParameter("u");
                if (user == null) user = uri.getQueryParameter("username");
                pass = uri.getQueryParameter("p");
                if (pass == null) pass = uri.getQueryParameter("password");
            }
            // JSON
            else if (m_2.p0(data, "{", false)) {
                JSONObject json = new JSONObject(data);
                user = json.optString("u");
                if (e_2.y0(user)) user = json.optString("username");
                pass = json.optString("p");
                if (e_2.y0(pass)) pass = json.optString("password");
            }
            // user:pass format (no spaces -- rejects random barcodes)
            else if (e_2.q0(data, ":", false) && !e_2.q0(data, " ", false)) {
                List<String> parts = e_2.G0(data, new String[]{":"}, 2);
                if (parts.size() == 2 && !e_2.y0(parts.get(0)) && !e_2.y0(parts.get(1))) {
                    user = parts.get(0);
                    pass = parts.get(1);
                }
            }

            if (user != null && !e_2.y0(user) && pass != null && !e_2.y0(pass))
                return new a_2(user, pass);
        } catch (Exception e) {
            // malformed input (bad percent-escape, bad JSON) — treat as "not a credential barcode"
        }
        return null;
    }

    public final void startLogin(String username, String password) {
        username = e_2.K0(username).toString();
        TextView btnLogin = findViewById(R.id.login);
        TextView msg = findViewById(R.id.msg);
        msg.animate().cancel();
        msg.setVisibility(View.GONE);
        btnLogin.setEnabled(false);
        String hashed = Encryption.md5(password);
        String macId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        macId = Encryption.md5(macId == null ? "" : macId);
        String url;
        try {
            url = "https://api.service.example/api/account.php?u=" + URLEncoder.encode(username, "UTF-8") + "&p=" + hashed + "&i=" + macId;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        ApiClient.get(url, new LoginCallback(btnLogin, this, username, password, msg));
    }
}
