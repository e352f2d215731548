// Stand-in for AndroidX Activity's result contracts, one class by code: 1 PickVisualMedia (Uri),
// 3 RequestPermission (Boolean), 4 StartActivityForResult (Instrumentation.ActivityResult),
// 5 the barcode scanner's ScanContract (ScanIntentResult).
package androidx.fragment.app;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public final class C_2 {
    public final int code;

    public C_2(int code) {
        this.code = code;
    }

    public Intent createIntent(Context context, Object input) {
        switch (code) {
            case 1:
                return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            case 5:
                return ((com.journeyapps.barcodescanner.ScanOptions) input).createScanIntent(context);
            default:
                return (Intent) input;
        }
    }

    public Object parseResult(int resultCode, Intent data) {
        switch (code) {
            case 1:
                return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            case 5:
                return com.journeyapps.barcodescanner.ScanIntentResult.parseActivityResult(resultCode, data);
            default:
                return new Instrumentation.ActivityResult(resultCode, data);
        }
    }
}
