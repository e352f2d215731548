// Stand-in for the barcode scanner's ScanOptions: the extras, the barcode formats and the capture
// activity that createScanIntent puts into the scan intent.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ScanOptions {
    private final Map<String, Object> moreExtras = new HashMap<>();
    private Collection<String> desiredBarcodeFormats;
    private Class<?> captureActivity;

    public ScanOptions setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public final ScanOptions addExtra(String key, Object value) {
        moreExtras.put(key, value);
        return this;
    }

    public final ScanOptions setPrompt(String prompt) {
        if (prompt != null) {
            addExtra("PROMPT_MESSAGE", prompt);
        }
        return this;
    }

    public ScanOptions setOrientationLocked(boolean locked) {
        return addExtra("SCAN_ORIENTATION_LOCKED", locked);
    }

    public ScanOptions setBeepEnabled(boolean enabled) {
        return addExtra("BEEP_ENABLED", enabled);
    }

    public ScanOptions setDesiredBarcodeFormats(Collection<String> desiredBarcodeFormats) {
        this.desiredBarcodeFormats = desiredBarcodeFormats;
        return this;
    }

    /** The scan intent for the capture activity: formats comma-joined, extras as booleans or text. */
    public Intent createScanIntent(Context context) {
        Intent intent = new Intent(context, captureActivity).setAction("com.google.zxing.client.android.SCAN");
        if (desiredBarcodeFormats != null) intent.putExtra("SCAN_FORMATS", String.join(",", desiredBarcodeFormats));
        for (Map.Entry<String, Object> extra : moreExtras.entrySet()) {
            Object value = extra.getValue();
            // Only Boolean extras keep their type here; any other value, numbers included, is put
            // as text, unlike the library, which also keeps numeric extras as numbers.
            if (value instanceof Boolean) intent.putExtra(extra.getKey(), (Boolean) value);
            else intent.putExtra(extra.getKey(), String.valueOf(value));
        }
        return intent;
    }
}
