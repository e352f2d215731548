// Stand-in for the zxing-android-embedded barcode scanner's DecoratedBarcodeView, a device
// stand-in: the camera's frames are images handed to its BarcodeView (f) with decodeFrame.
// It holds the camera view f and a status line (setStatusText).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DecoratedBarcodeView extends FrameLayout {
    public BarcodeView f;
    private TextView statusView;

    public DecoratedBarcodeView(Context context) {
        super(context);
        build(context);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build(context);
    }

    private void build(Context context) {
        f = new BarcodeView(context);
        addView(f, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }
}
