// Stand-in for the barcode scanner's ScanIntentResult: getContents is the decoded text, null when
// cancelled.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;

public final class ScanIntentResult {
    private final String contents;

    ScanIntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }

    /** The scan activity's result: its SCAN_RESULT when it returned OK with data, else none. */
    public static ScanIntentResult parseActivityResult(int resultCode, Intent intent) {
        return new ScanIntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
