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
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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

    private static Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binary, hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}
