package com.pelrovik.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrovik.boltnetvpn.Encryption;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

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

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Login screen: manual login, deep-link login and QR-code login. */
public final class LoginActivity extends AppCompatActivity {
    public static final int INITIAL_VALUE = 0;

    /**
     * The preferences object is built on the first getValue call, not when the activity is
     * constructed.
     */
    public final Lazy prefsProvider = LazyKt.lazy(new ValueProvider(this, 3));

    /**
     * The three launchers are registered as field initializers, which runs them before onCreate,
     * early enough for registerForActivityResult.
     */
    public final ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new LoginResultCallback(this, 0));

    public final ActivityResultLauncher imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new LoginResultCallback(this, 1));

    public final ActivityResultLauncher scanLauncher = registerForActivityResult(new ScanContract(), new LoginResultCallback(this, 2));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_ApexVPN);
        super.onCreate(savedInstanceState);

        // Set only when the deep link carried both credentials, which makes onCreate show the
        // login form even if a user is already saved.
        boolean linked = false;
        Intent deep = getIntent();
        if (deep != null) {
            Uri uri = deep.getData();
            // The link must have the apexvpn scheme and the login host, and neither u nor p may be
            // missing or blank; any other link falls through to the normal flow.
            if (uri != null && "apexvpn".equals(uri.getScheme()) && "login".equals(uri.getHost())) {
                String qr_u = uri.getQueryParameter("u");
                String qr_p = uri.getQueryParameter("p");
                if (qr_u != null && !StringsKt.isBlank(qr_u) && qr_p != null && !StringsKt.isBlank(qr_p)) {
                    // startLogin works on the login screen's views
                    setContentView(R.layout.activity_login);
                    startLogin(qr_u, qr_p);
                    linked = true;
                }
            }
        }

        SharedPreferences prefs = (SharedPreferences) prefsProvider.getValue();
        String savedUser = prefs.getString("user", "");
        // With no usable deep link, a nonblank saved user means a session exists, so the activity
        // hands off to MainActivity and closes without showing the form.
        if (!linked && savedUser != null && !StringsKt.isBlank(savedUser)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The deep-link branch has already inflated this layout, so it is only set here when that
        // branch did not run.
        if (!linked) setContentView(R.layout.activity_login);

        // Fills in the last username with the cursor at its end, so the user only has to type the
        // password.
        String lastUser = ((SharedPreferences) prefsProvider.getValue()).getString("last_user", "");
        if (lastUser == null) lastUser = "";
        if (!StringsKt.isBlank(lastUser)) {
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
        // Only QR codes are decoded, with an empty prompt and no beep; the result reaches the
        // callback registered for scanLauncher.
        scanOptions.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
        scanOptions.setPrompt("");
        scanOptions.setBeepEnabled(false);
        scanOptions.setOrientationLocked(true);
        scanOptions.setCaptureActivity(ScanActivity.class); // custom capture shell
        scanLauncher.launch(scanOptions);
    }

    /**
     * Returns a Pair of username and password, or null when the text is not a credential code.
     * Example: "alice:pw:x" splits into the pair alice and "pw:x".
     */
    public static Pair parseCredentials(String data) {
        data = StringsKt.trim(data).toString();
        try {
            String user = null;
            String pass = null;

            // URL formats
            if (StringsKt.startsWith(data, "apexvpn://", true) || StringsKt.startsWith(data, "http", true)) {
                Uri uri = Uri.parse(data);
                user = uri.getQueryParameter("u");
                if (user == null) user = uri.getQueryParameter("username");
                pass = uri.getQueryParameter("p");
                if (pass == null) pass = uri.getQueryParameter("password");
            }
            // JSON
            else if (StringsKt.startsWith(data, "{", false)) {
                JSONObject json = new JSONObject(data);
                // optString returns an empty string for a missing key, so a blank u falls back to
                // username. For example, {"username":"bob","p":"k"} yields bob and k.
                user = json.optString("u");
                if (StringsKt.isBlank(user)) user = json.optString("username");
                pass = json.optString("p");
                if (StringsKt.isBlank(pass)) pass = json.optString("password");
            }
            // user:pass format (no spaces -- rejects random barcodes)
            else if (StringsKt.contains(data, ":", false) && !StringsKt.contains(data, " ", false)) {
                // With a limit of 2 only the first colon splits, so the password may itself
                // contain colons.
                List<String> parts = StringsKt.split(data, new String[]{":"}, false, 2);
                if (parts.size() == 2 && !StringsKt.isBlank(parts.get(0)) && !StringsKt.isBlank(parts.get(1))) {
                    user = parts.get(0);
                    pass = parts.get(1);
                }
            }

            // Each branch can leave a value null or blank, so both are checked again here.
            if (user != null && !StringsKt.isBlank(user) && pass != null && !StringsKt.isBlank(pass))
                return new Pair(user, pass);
        } catch (Exception e) {
            // malformed input (bad percent-escape, bad JSON) — treat as "not a credential barcode"
        }
        // Reached for unrecognized text, a blank field, or input that threw while being parsed.
        return null;
    }

    public final void startLogin(String username, String password) {
        // Only the username is trimmed; the password is hashed exactly as typed.
        username = StringsKt.trim(username).toString();
        TextView btnLogin = findViewById(R.id.login);
        TextView msg = findViewById(R.id.msg);
        msg.animate().cancel();
        msg.setVisibility(View.GONE);
        // The message is hidden and the button disabled before the request, so a second tap cannot
        // send a duplicate login.
        btnLogin.setEnabled(false);
        String hashed = Encryption.md5(password);
        String macId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is hashed as an empty string, so the i parameter is always a hash.
        macId = Encryption.md5(macId == null ? "" : macId);
        String url;
        try {
            // Only the username is URL-encoded; the p and i parameters are the MD5 results.
            url = "https://api.service.example/api/account.php?u=" + URLEncoder.encode(username, "UTF-8") + "&p=" + hashed + "&i=" + macId;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }

        ApiClient.get(url, new LoginCallback(btnLogin, this, username, password, msg));
    }
}
