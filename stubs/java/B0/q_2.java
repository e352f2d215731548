// Stand-in for the zxing-android-embedded barcode scanner's DecoratedBarcodeView.WrappedCallback
// (a device stand-in: the camera's frames are images handed to BarcodeView.decodeFrame): the
// callback BarcodeView decodes into, forwarding each result to the capture's callback (BarcodeCallback).
package B0;

import com.google.zxing.Result;

public final class q_2 {
    public final Object a;
    public final Object b;
    public final int code;
    public final boolean flag;

    public q_2(Object a, Object b, int code, boolean flag) {
        this.a = a;
        this.b = b;
        this.code = code;
        this.flag = flag;
    }

    /** barcodeResult: code 23 hands the result on to the wrapped BarcodeCallback. */
    public void a(Result result) {
        ((com.journeyapps.barcodescanner.BarcodeCallback) b).a(result);
    }
}
