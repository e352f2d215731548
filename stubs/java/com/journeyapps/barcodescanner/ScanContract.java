// Stand-in for zxing-android-embedded's ScanContract (an AAR, so not on Maven's class path): the
// scan options become the scanner's SCAN intent, and its answer the scan result (SCAN_RESULT).
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.Map;

public class ScanContract extends ActivityResultContract<m1.s_2, m1.r_2> {
    @Override
    public Intent createIntent(Context context, m1.s_2 options) {
        Intent intent = new Intent(context, options.c).setAction("com.google.zxing.client.android.SCAN");
        if (options.b != null) intent.putExtra("SCAN_FORMATS", String.join(",", options.b));
        for (Map.Entry<String, Object> extra : options.a.entrySet()) {
            Object value = extra.getValue();
            if (value instanceof Boolean) intent.putExtra(extra.getKey(), (Boolean) value);
            else intent.putExtra(extra.getKey(), String.valueOf(value));
        }
        return intent;
    }

    @Override
    public m1.r_2 parseResult(int resultCode, Intent intent) {
        return new m1.r_2(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
