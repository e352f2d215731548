/*
 * Result callback by code: 2 fills the main screen's version line from version.json: "Version "
 * and the app's own version, plus the offered version when it is newer, whose download link is
 * then kept as the line's tag (ClickAction 3 opens it; null when there is no update).
 */
package app.tasks;

import android.content.Context;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

import org.json.JSONObject;

public final class ActivityCallback implements ActivityResultCallback {
    public final int code;
    public final TextView view;

    public ActivityCallback(int code, TextView view) {
        this.code = code;
        this.view = view;
    }

    @Override
    public void onActivityResult(Object result) {
        JSONObject json = (JSONObject) result;
        Context context = this.view.getContext();
        String current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            current = null;
        }
        if (current == null) {
            current = "";
        }
        String offered = json.optString("version", "");
        String url = json.optString("url", "");
        if (!offered.isEmpty() && isNewer(offered, current)) {
            this.view.setText("Version " + current + " — update " + offered + " available");
            this.view.setTag(url.isEmpty() ? null : url);
        } else {
            this.view.setText("Version " + current);
            this.view.setTag(null);
        }
    }

    /** Compares dotted version numbers part by part; a missing or non-numeric part counts as 0. */
    public static boolean isNewer(String offered, String current) {
        String[] a = offered.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
