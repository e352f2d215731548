// Stand-in for the barcode scanner's ScanIntentResult: a the decoded text, null when cancelled.
package com.journeyapps.barcodescanner;

public final class ScanIntentResult {
    public final String a;

    public ScanIntentResult(String contents) {
        this.a = contents;
    }
}
