// Stand-in for the barcode scanner's ScanIntentResult: a the decoded text, null when cancelled.
package m1;

public final class r_2 {
    public final String a;

    public r_2(String contents) {
        this.a = contents;
    }
}
