// Stand-in for the zxing-android-embedded barcode scanner's BarcodeView, a device stand-in: the
// camera's frames are images handed to decodeFrame. startDecoderThread starts decoding in the
// decodeMode into the callback; resume opens the camera (frames arrive) and pause closes it. A frame
// is decoded with ZXing core (QR codes only) while decoding is on and the camera is open; a hit goes
// to the callback, and SINGLE mode stops after the first one.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class BarcodeView extends View {
    public enum DecodeMode { NONE, SINGLE, CONTINUOUS }

    public DecodeMode decodeMode = DecodeMode.NONE;
    public BarcodeCallback callback;
    private boolean decoding;
    private boolean previewing;

    public BarcodeView(Context context) {
        super(context);
    }

    /** Decoding runs in the decodeMode into the callback. */
    public void startDecoderThread() {
        decoding = decodeMode != DecodeMode.NONE;
    }

    /** The camera opens: frames arrive. */
    public void resume() {
        previewing = true;
    }

    /** The camera closes: frames stop. */
    public void pause() {
        previewing = false;
    }

    /** A camera frame: decoded when decoding is on and the camera is open; true on a hit. */
    public boolean decodeFrame(Bitmap frame) {
        if (!decoding || !previewing || decodeMode == DecodeMode.NONE || callback == null) {
            return false;
        }
        Result result = decode(frame);
        if (result == null) {
            return false;
        }
        BarcodeCallback callback = this.callback;
        if (decodeMode == DecodeMode.SINGLE) {
            decodeMode = DecodeMode.NONE;
            decoding = false;
        }
        callback.barcodeResult(result);
        return true;
    }

    // The frame is decoded as the app decodes a picked image (ZXing core, QR codes only).
    private static Result decode(Bitmap frame) {
        String text = app.servers.VpnUtils.decodeQrCode(frame);
        return text != null ? new Result(text, null, null, BarcodeFormat.QR_CODE) : null;
    }
}
