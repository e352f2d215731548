package com.pelrovik.vpn;

import B0.q_2;

import android.os.Bundle;

import androidx.fragment.app.C_2;

import b.f_2;

import callbacks.ActivityCallback;
import callbacks.ClickHandler;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import f.i_2;


/**
 * Shell activity for the embedded QR scanner.
 *
 * DecoratedBarcodeView owns camera and overlay; the capture manager drives it.
 */
public final class ScanActivity extends i_2 {

    public DecoratedBarcodeView scannerView;
    public CaptureManager capture;
    public final f_2 permissionLauncher = j(new C_2(1), new ActivityCallback(3, this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        scannerView = findViewById(R.id.scanner);
        scannerView.setStatusText("");

        capture = new CaptureManager(this, scannerView);
        capture.c(getIntent(), savedInstanceState);

        // start decoding into the capture manager's result callback
        DecoratedBarcodeView decoratedView = capture.b;
        BarcodeCallback resultCallback = capture.l;
        BarcodeView barcodeView = decoratedView.f;
        q_2 wrappedCallback = new q_2(decoratedView, resultCallback, 23, false);
        barcodeView.F = 2;
        barcodeView.G = wrappedCallback;
        barcodeView.h();

        findViewById(R.id.cancel).setOnClickListener(new ClickHandler(5, this));
    }

    @Override public void onResume() { super.onResume(); capture.f(); }
    @Override public void onPause() { super.onPause(); capture.d(); }
    @Override public void onDestroy() {
        super.onDestroy();
        capture.g_2 = true;
        capture.h.a();
        capture.j.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SAVED_ORIENTATION_LOCK", capture.c);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.e(grantResults, requestCode);
    }
}
