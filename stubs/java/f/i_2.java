// Stand-in for AndroidX AppCompatActivity: an Activity with result launchers (j is
// registerForActivityResult) and a lifecycle (f_3).
package f;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.C_2;

import java.util.ArrayList;
import java.util.List;

public class i_2 extends Activity {
    public final androidx.lifecycle.LifecycleRegistry f_3 = new androidx.lifecycle.LifecycleRegistry();
    private final List<b.f_2> launchers = new ArrayList<>();

    public final b.f_2 j(C_2 contract, b.b_2 callback) {
        b.f_2 launcher = new b.f_2(this, contract, callback, 0x100 + launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    public final void launch(b.f_2 launcher, Object input) {
        if (launcher.contract.code == 3) {
            String permission = (String) input;
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                launcher.callback.a(true);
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
        for (b.f_2 launcher : launchers) {
            if (launcher.requestCode == requestCode) launcher.callback.a(launcher.contract.parseResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (b.f_2 launcher : launchers) {
            if (launcher.requestCode == requestCode) {
                launcher.callback.a(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
