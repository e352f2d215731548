// Stand-in for the zxing-android-embedded barcode scanner's CaptureManager, a device stand-in: the
// camera's frames are images handed to BarcodeView.decodeFrame. It drives the scanner view for its
// activity: initializeFromIntent reads the intent (orientation lock, prompt), onResume opens the
// camera once the CAMERA permission is held, asking for it (request 250) otherwise, onPause closes
// it, onRequestPermissionsResult takes the permission answer (a refusal shows an error dialog that
// finishes the activity). A decoded code reaching callback is returned as the scan intent's result
// (SCAN_RESULT, SCAN_RESULT_FORMAT) and the activity finishes.
package com.journeyapps.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.InactivityTimer;

public class CaptureManager {
    public static final String ACTION = "com.google.zxing.client.android.SCAN";
    public static final int CAMERA_PERMISSION_REQUEST = 250;
    public static final String MISSING_CAMERA_PERMISSION = "Camera access is needed to scan a code.";

    public final Activity activity;
    public final DecoratedBarcodeView barcodeView;
    public int orientationLock = -1;
    public boolean destroyed;
    public final InactivityTimer inactivityTimer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(Result result) {
            returnResult(result);
        }
    };
    private boolean askedPermission;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
        this.inactivityTimer = new InactivityTimer(activity, activity::finish);
    }

    /** The saved orientation lock, then the intent's extras. */
    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            orientationLock = savedInstanceState.getInt("SAVED_ORIENTATION_LOCK", -1);
        }
        if (intent != null) {
            if (intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true)) {
                lockOrientation();
            }
            String prompt = intent.getStringExtra("PROMPT_MESSAGE");
            if (prompt != null) {
                barcodeView.setStatusText(prompt);
            }
        }
    }

    private void lockOrientation() {
        if (orientationLock == -1) {
            orientationLock = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(orientationLock);
    }

    /** The camera opens when CAMERA is held; otherwise it is asked for, once. */
    public void onResume() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.getBarcodeView().resume();
        } else if (!askedPermission) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            askedPermission = true;
        }
        inactivityTimer.start();
    }

    public void onPause() {
        inactivityTimer.cancel();
        barcodeView.getBarcodeView().pause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.getBarcodeView().resume();
        } else {
            activity.setResult(Activity.RESULT_CANCELED, new Intent(ACTION).putExtra("MISSING_CAMERA_PERMISSION", true));
            displayFrameworkBugMessageAndExit(MISSING_CAMERA_PERMISSION);
        }
    }

    /** An error dialog whose OK (or any close) finishes. */
    private void displayFrameworkBugMessageAndExit(String message) {
        if (activity.isFinishing() || destroyed) {
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText(message);
        content.addView(text);
        Button ok = new Button(activity);
        ok.setText("OK");
        content.addView(ok);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.P.mView = content;
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        app.servers.DialogClickHandler finisher = new app.servers.DialogClickHandler(1, this);
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> finisher.onClick(d, DialogInterface.BUTTON_POSITIVE));
        dialog.show();
    }

    /** The decoded code goes back as the scan's result, and the activity finishes. */
    public void returnResult(Result result) {
        Intent intent = new Intent(ACTION)
                .putExtra("SCAN_RESULT", result.getText())
                .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        activity.setResult(Activity.RESULT_OK, intent);
        inactivityTimer.cancel();
        barcodeView.getBarcodeView().pause();
        activity.finish();
    }
}

