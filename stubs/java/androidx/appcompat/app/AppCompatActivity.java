// Stand-in for AndroidX AppCompat's AppCompatActivity (an AAR, so not on Maven's class path): an
// Activity with result launchers (registerForActivityResult; launch runs a launcher's contract,
// asking for a permission itself for RequestPermission) and a lifecycle (mLifecycleRegistry).
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Launchers here get request code 0x100 plus their index (256 for the first), whereas AndroidX
 * draws codes at random and throws if a launcher registers after the activity has started, a check
 * this stub lacks.
 */
public class AppCompatActivity extends Activity {
    public final androidx.lifecycle.LifecycleRegistry mLifecycleRegistry = new androidx.lifecycle.LifecycleRegistry();
    private final List<ActivityResultLauncher<?>> launchers = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
            ActivityResultCallback<O> callback) {
        ActivityResultLauncher<I> launcher = new ActivityResultLauncher<>(this, contract, callback, 0x100 + launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    public final void launch(ActivityResultLauncher<?> launcher, Object input) {
        if (launcher.contract instanceof ActivityResultContracts.RequestPermission) {
            String permission = (String) input;
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                launcher.callback.onActivityResult(true);
            } else {
                requestPermissions(new String[]{permission}, launcher.requestCode);
            }
            return;
        }
        startActivityForResult(launcher.contract.createIntent(this, input), launcher.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultLauncher<?> launcher : launchers) {
            if (launcher.requestCode == requestCode) launcher.callback.onActivityResult(launcher.contract.parseResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityResultLauncher<?> launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
