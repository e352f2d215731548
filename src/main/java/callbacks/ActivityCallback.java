/*
 * Result callback chosen by code. Code 3 serves the scan screen's launcher: a true result (access
 * given) resumes the capture, so the camera opens; anything else changes nothing.
 */
package callbacks;

import androidx.activity.result.ActivityResultCallback;

import com.pelrovik.vpn.ScanActivity;

public final class ActivityCallback implements ActivityResultCallback {
    public final int code;
    public final Object target;

    public ActivityCallback(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    public void onActivityResult(Object result) {
        switch (this.code) {
            case 3:
                if (Boolean.TRUE.equals(result)) {
                    ((ScanActivity) this.target).capture.onResume();
                }
                break;
            default:
                break;
        }
    }
}
