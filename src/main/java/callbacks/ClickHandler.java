/*
 * Click handler chosen by code. Code 5 is the scan screen's cancel button: it leaves the scanner
 * with RESULT_CANCELED, so the login screen gets no scan.
 */
package callbacks;

import android.app.Activity;
import android.view.View;

import com.pelrovik.vpn.ScanActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int code;
    public final Object target;

    public ClickHandler(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    public void onClick(View view) {
        switch (this.code) {
            case 5:
                ScanActivity scan = (ScanActivity) this.target;
                scan.setResult(Activity.RESULT_CANCELED);
                scan.finish();
                break;
            default:
                break;
        }
    }
}
