// Stand-in for the zxing-android-embedded barcode scanner's BarcodeCallback (a device stand-in:
// the camera's frames are images handed to BarcodeView.decodeFrame): BarcodeView hands each
// decoded code to it. The result is ZXing core's Result (the library wraps it in a BarcodeResult).
package com.journeyapps.barcodescanner;

import com.google.zxing.Result;

public interface BarcodeCallback {
    void barcodeResult(Result result);
}
