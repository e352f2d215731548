// Stand-in for the zxing-android-embedded barcode scanner's CaptureManager, a device stand-in: the
// camera's frames are images handed to BarcodeView.decodeFrame. It drives the scanner view for its
// activity: c reads the intent (orientation lock, prompt), f (onResume) opens the camera once the
// CAMERA permission is held, asking for it (request 250) otherwise, d (onPause) closes it, e takes
// the permission answer (a refusal shows an error dialog that finishes the activity). A decoded
// code is returned as the scan intent's result (SCAN_RESULT, SCAN_RESULT_FORMAT) and the activity
// finishes.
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

public final class CaptureManager {
    public static final String ACTION = "com.google.zxing.client.android.SCAN";
    public static final int CAMERA_PERMISSION_REQUEST = 250;
    public static final String MISSING_CAMERA_PERMISSION = "Camera access is needed to scan a code.";

    public final Activity a;
    public final DecoratedBarcodeView b;
    public int c = -1;
    public boolean g_2;
    public final InactivityTimer h;
    public final Handler j = new Handler(Looper.getMainLooper());
    public final BarcodeCallback l = new BarcodeCallback(this);
    private boolean askedPermission;

    public CaptureManager(Activity activity, DecoratedBarcodeView view) {
        this.a = activity;
        this.b = view;
        this.h = new InactivityTimer(this);
    }

    /** initializeFromIntent: the saved orientation lock, then the intent's extras. */
    public void c(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            c = savedInstanceState.getInt("SAVED_ORIENTATION_LOCK", -1);
        }
        if (intent != null) {
            if (intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true)) {
                lockOrientation();
            }
            String prompt = intent.getStringExtra("PROMPT_MESSAGE");
            if (prompt != null) {
                b.setStatusText(prompt);
            }
        }
    }

    private void lockOrientation() {
        if (c == -1) {
            c = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        a.setRequestedOrientation(c);
    }

    /** onResume: the camera opens when CAMERA is held; otherwise it is asked for, once. */
    public void f() {
        if (A.g.a(a, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            b.f.resume();
        } else if (!askedPermission) {
            a.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            askedPermission = true;
        }
        h.start();
    }

    /** onPause. */
    public void d() {
        h.a();
        b.f.pause();
    }

    /** onRequestPermissionsResult. */
    public void e(int[] grantResults, int requestCode) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            b.f.resume();
        } else {
            a.setResult(Activity.RESULT_CANCELED, new Intent(ACTION).putExtra("MISSING_CAMERA_PERMISSION", true));
            showErrorAndExit(MISSING_CAMERA_PERMISSION);
        }
    }

    /** displayFrameworkBugMessageAndExit: an error dialog whose OK (or any close) finishes. */
    private void showErrorAndExit(String message) {
        if (a.isFinishing() || g_2) {
            return;
        }
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(a);
        text.setText(message);
        content.addView(text);
        Button ok = new Button(a);
        ok.setText("OK");
        content.addView(ok);

        I.i_2 builder = new I.i_2(a);
        ((f.b_2) builder.g).h = content;
        f.f_2 dialog = builder.a();
        app.servers.DialogClickHandler finisher = new app.servers.DialogClickHandler(1, this);
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> finisher.onClick(d, DialogInterface.BUTTON_POSITIVE));
        dialog.show();
    }

    /** returnResult: the decoded code goes back as the scan's result, and the activity finishes. */
    public void returnResult(Result result) {
        Intent intent = new Intent(ACTION)
                .putExtra("SCAN_RESULT", result.getText())
                .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        a.setResult(Activity.RESULT_OK, intent);
        h.a();
        b.f.pause();
        a.finish();
    }

    /** Finishes the activity after five minutes without a scan; a stops it. */
    public static final class InactivityTimer {
        private final CaptureManager capture;
        private final Runnable finisher;

        InactivityTimer(CaptureManager capture) {
            this.capture = capture;
            this.finisher = capture.a::finish;
        }

        void start() {
            a();
            capture.j.postDelayed(finisher, 5 * 60 * 1000L);
        }

        public void a() {
            capture.j.removeCallbacks(finisher);
        }
    }
}
