/*
 * Hosts the embedded QR scanner. onCreate inflates the scan layout, builds a CaptureManager around
 * the decorated barcode view, configures it from the launching intent and any saved state, and
 * then starts the decoder thread directly. Later lifecycle calls and permission results are
 * forwarded to that manager, so it must exist before onResume, onPause or onDestroy run.
 */
package com.pelrovik.vpn;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.ActivityCallback;
import callbacks.ClickHandler;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Shell activity for the embedded QR scanner.
 *
 * DecoratedBarcodeView owns camera and overlay; the capture manager drives it.
 */
public final class ScanActivity extends AppCompatActivity {

    public DecoratedBarcodeView scannerView;
    public CaptureManager capture;
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityCallback(3, this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        scannerView = findViewById(R.id.scanner);
        scannerView.setStatusText("");

        capture = new CaptureManager(this, scannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);

        // start decoding into the capture manager's result callback
        BarcodeView barcodeView = capture.barcodeView.getBarcodeView();
        // SINGLE mode delivers one decoded result and then stops, so each scan ends at the first
        // QR code read.
        barcodeView.decodeMode = BarcodeView.DecodeMode.SINGLE;
        // Wrapping the manager's own callback routes decoded results through the decorated view
        // and on to CaptureManager.
        barcodeView.callback = new DecoratedBarcodeView.WrappedCallback(capture.callback);
        barcodeView.startDecoderThread();

        findViewById(R.id.cancel).setOnClickListener(new ClickHandler(5, this));
    }

    @Override public void onResume() { super.onResume(); capture.onResume(); }
    @Override public void onPause() { super.onPause(); capture.onPause(); }
    @Override public void onDestroy() {
        super.onDestroy();
        // Marks the manager destroyed, stops its inactivity timer and drops every pending handler
        // message, so nothing queued runs after the activity is gone.
        capture.destroyed = true;
        capture.inactivityTimer.cancel();
        capture.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation lock is written to the bundle that initializeFromIntent receives back
        // when the activity is recreated.
        outState.putInt("SAVED_ORIENTATION_LOCK", capture.orientationLock);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
