// Stand-in for the zxing-android-embedded barcode scanner's BarcodeCallback as the CaptureManager
// gives it out (a device stand-in: the camera's frames are images handed to
// BarcodeView.decodeFrame): a result makes the capture manager return it to the caller.
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public final class BarcodeCallback {
    public final CaptureManager capture;

    public BarcodeCallback(CaptureManager capture) {
        this.capture = capture;
    }

    /** barcodeResult. */
    public void a(Result result) {
        capture.returnResult(result);
    }
}
