/*
 * Result handler for the login screen's launchers. Action 0 takes the camera permission result and
 * opens the scanner or explains the refusal. Action 1 decodes a QR code from a picked image. Other
 * actions read a camera scan result. Both QR paths parse credentials with
 * LoginActivity.parseCredentials and start the login with their first and second.
 */
package app.servers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;

import com.pelrovik.vpn.LoginActivity;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class LoginResultCallback implements ActivityResultCallback {
    public final LoginActivity activity;
    public final int action;

    public final void onActivityResult(Object result) {
        switch(this.action) {
            case 0:
                boolean granted = ((Boolean)result).booleanValue();
                int initialValue = LoginActivity.INITIAL_VALUE;
                if (granted) {
                    this.activity.launchQrScanner();
                } else {
                    // A denied permission shows a long toast and starts no scan.
                    Toast.makeText(this.activity, (CharSequence)"Camera access is needed to scan a login code.", 1).show();
                }
                break;
            case 1:
                Uri uri = (Uri)result;
                int initialVal = LoginActivity.INITIAL_VALUE;
                // A null Uri, such as a cancelled pick, ends here with no message.
                if (uri != null) {
                    String qrContent = null;

                    try {
                        Bitmap qrBitmap = VpnUtils.decodeSampledBitmap(this.activity, uri);
                        if (qrBitmap != null) {
                            qrContent = VpnUtils.decodeQrCode(qrBitmap);
                        }
                    } catch (Exception ignored) {
                        // Any error while loading or decoding the image is treated as no QR code
                        // found.
                        qrContent = null;
                    }

                    // Content is parsed only when non-null and not blank (StringsKt.isBlank); an
                    // unreadable image and unparsable content both lead to the same toast.
                    Pair credentials = qrContent != null && !StringsKt.isBlank(qrContent) ? LoginActivity.parseCredentials(qrContent) : null;
                    if (credentials == null) {
                        Toast.makeText(this.activity, (CharSequence)"No Lumen login code found in that image.", 1).show();
                    } else {
                        this.activity.startLogin((String)credentials.getFirst(), (String)credentials.getSecond());
                    }
                }
                break;
            default:
                ScanIntentResult scanResult = (ScanIntentResult)result;
                int scanInitial = LoginActivity.INITIAL_VALUE;
                String content = scanResult.getContents();
                // Null or rejected scan content is ignored silently, while content that fails
                // parsing gets a toast.
                if (content != null && !StringsKt.isBlank(content)) {
                    Pair creds = LoginActivity.parseCredentials(content);
                    if (creds == null) {
                        Toast.makeText(this.activity, (CharSequence)"That QR code is not a Lumen login.", 1).show();
                    } else {
                        this.activity.startLogin((String)creds.getFirst(), (String)creds.getSecond());
                    }
                }
        }

    }

    public LoginResultCallback(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
