// Stand-in for zxing-android-embedded's ScanContract (an AAR, so not on Maven's class path): the
// scan options become the scanner's SCAN intent, and its answer the scan result (SCAN_RESULT).
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class ScanContract extends ActivityResultContract<ScanOptions, ScanIntentResult> {
    @Override
    public Intent createIntent(Context context, ScanOptions options) {
        return options.createScanIntent(context);
    }

    @Override
    public ScanIntentResult parseResult(int resultCode, Intent intent) {
        return ScanIntentResult.parseActivityResult(resultCode, intent);
    }
}
