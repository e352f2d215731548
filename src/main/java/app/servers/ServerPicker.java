/*
 * Which tweak and which server are current: the saved index while the item there still has the
 * saved name and can be used, else the item with the saved name, else the first usable item.
 */
package app.servers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ServerPicker {
    private ServerPicker() {
    }

    public static int pickTweak(Context context, List list) {
        return pick(context, list, "tweak_index", "tweak_name");
    }

    public static int pickServer(Context context, List list) {
        return pick(context, list, "server_index", "server_name");
    }

    /** A config can be picked when it is enabled and not a group header. */
    public static boolean isUsable(ConnectionConfig config) {
        return config.enabled && !config.groupHeader;
    }

    private static int pick(Context context, List list, String indexKey, String nameKey) {
        if (list.isEmpty()) {
            return -1;
        }
        SharedPreferences prefs = VpnUtils.getPrefs(context);
        int saved = prefs.getInt(indexKey, -1);
        String name = prefs.getString(nameKey, "");
        ConnectionConfig atSaved = (ConnectionConfig) CollectionsKt.getOrNull(list, saved);
        if (atSaved != null && atSaved.name.equals(name) && isUsable(atSaved)) {
            return saved;
        }
        for (int i = 0; i < list.size(); i++) {
            ConnectionConfig config = (ConnectionConfig) list.get(i);
            if (config.name.equals(name) && isUsable(config)) {
                return i;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (isUsable((ConnectionConfig) list.get(i))) {
                return i;
            }
        }
        // Nothing usable: the first item, which callers then refuse.
        return 0;
    }
}
