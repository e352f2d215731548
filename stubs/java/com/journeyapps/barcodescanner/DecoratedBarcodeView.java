// Stand-in for the zxing-android-embedded barcode scanner's DecoratedBarcodeView, a device
// stand-in: the camera's frames are images handed to its BarcodeView (getBarcodeView) with
// decodeFrame. It holds the camera view and a status line (setStatusText).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.Result;

public class DecoratedBarcodeView extends FrameLayout {
    private BarcodeView barcodeView;
    private TextView statusView;

    /** The callback BarcodeView decodes into, handing each result on to the wrapped callback. */
    public static class WrappedCallback implements BarcodeCallback {
        private final BarcodeCallback delegate;

        public WrappedCallback(BarcodeCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void barcodeResult(Result result) {
            delegate.barcodeResult(result);
        }
    }

    public DecoratedBarcodeView(Context context) {
        super(context);
        build(context);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    private void build(Context context) {
        barcodeView = new BarcodeView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }
}
