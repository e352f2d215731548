/*
 * Hands out a value by code: 0 and 3 the app's preferences (the lazy prefs of MainActivity and
 * LoginActivity), 1 the OpenVPN login pair of MainActivity (user, MD5 of the password and the
 * device id joined by a colon, the form VpnTunnelService.startConnection sends), 2 the OpenVPN
 * profile for MainActivity's lists and the service's bug server.
 */
package app.servers;

import android.content.Context;

import com.pelrovik.boltnetvpn.Encryption;
import com.pelrovik.vpn.MainActivity;

import kotlin.Pair;

public final class ValueProvider implements ValueSupplier {
    public final Context context;
    public final int code;

    public ValueProvider(Context context, int code) {
        this.context = context;
        this.code = code;
    }

    public Object invoke() {
        switch (this.code) {
            case 1: {
                MainActivity activity = (MainActivity) this.context;
                return new Pair(activity.getUsername(), Encryption.md5(activity.getPassword()) + ":" + activity.getAndroidId());
            }
            case 2: {
                MainActivity activity = (MainActivity) this.context;
                return TunnelProfileBuilder.buildProfile(activity, activity.tweakList, activity.serverList, activity.vpnHelper.bugServer);
            }
            default:
                return VpnUtils.getPrefs(this.context);
        }
    }
}
