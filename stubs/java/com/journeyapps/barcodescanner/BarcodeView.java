// Stand-in for the zxing-android-embedded barcode scanner's BarcodeView, a device stand-in: the
// camera's frames are images handed to decodeFrame. F is the decode mode (1 none, 2 single,
// 3 continuous), G the result callback, h starts decoding; resume opens the camera (frames arrive)
// and pause closes it. A frame is decoded with ZXing core (QR codes only) while decoding is on and
// the camera is open; a hit goes to G, and single mode stops after the first one.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class BarcodeView extends View {
    public int F = 1;
    public B0.q_2 G;
    private boolean decoding;
    private boolean previewing;

    public BarcodeView(Context context) {
        super(context);
    }

    /** decodeSingle / decodeContinuous: decoding runs in the mode F into G. */
    public void h() {
        decoding = F != 1;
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
        if (!decoding || !previewing || F == 1 || G == null) {
            return false;
        }
        Result result = decode(frame);
        if (result == null) {
            return false;
        }
        B0.q_2 callback = G;
        if (F == 2) {
            F = 1;
            decoding = false;
        }
        callback.a(result);
        return true;
    }

    // The frame is decoded as the app decodes a picked image (ZXing core, QR codes only).
    private static Result decode(Bitmap frame) {
        String text = app.servers.VpnUtils.decodeQrCode(frame);
        return text != null ? new Result(text, null, null, BarcodeFormat.QR_CODE) : null;
    }
}
