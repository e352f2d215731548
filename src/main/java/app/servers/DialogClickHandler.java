/*
 * Dialog choice handler. In action 0 it serves the login QR menu: item 0 opens the scanner when
 * camera permission is held or asks for it, and any other item launches the image picker. Every
 * other action finishes the activity held by the CaptureManager field.
 */
package app.servers;

import android.content.DialogInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import com.journeyapps.barcodescanner.CaptureManager;

import com.pelrovik.vpn.LoginActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int action;
    public final Object field;

    public void onClick(DialogInterface dialog, int which) {
        switch(this.action) {
            case 0:
                LoginActivity activity = (LoginActivity)this.field;
                if (which == 0) {
                    int initialValue = LoginActivity.INITIAL_VALUE;
                    // A result of 0 is taken as granted, and the scanner opens at once.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == 0) {
                        activity.launchQrScanner();
                    } else {
                        // The permission request goes through cameraPermissionLauncher; the scanner opens
                        // only from that launcher's result.
                        activity.cameraPermissionLauncher.launch("android.permission.CAMERA");
                    }
                } else {
                    ActivityResultLauncher launcher = activity.imagePickerLauncher;
                    PickVisualMediaRequest input = new PickVisualMediaRequest();
                    input.mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
                    // The picker is asked for images only.
                    launcher.launch(input);
                }
                break;
            default:
                ((CaptureManager)this.field).activity.finish();
        }

    }

    public DialogClickHandler(int action, Object field) {
        this.action = action;
        this.field = field;
    }
}
