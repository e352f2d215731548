/*
 * Click handler of the main screen by code: 0 the tweak picker and 1 the server picker (an overlay
 * dialog with a country filter; a group header opens or closes its group, any other row becomes
 * the pick), 2 the update button (downloads the lists again), 3 the version line (opens the update
 * link when one is known), 4 the lock (stops a running or starting VPN, else connects).
 */
package app.servers;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import kotlin.Unit;

public final class ClickAction implements View.OnClickListener {
    public final int code;
    public final MainActivity activity;

    public ClickAction(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        // Codes 0 to 3 are matched one by one; default takes code 4, the lock, and would also take
        // any other code.
        switch (this.code) {
            case 0:
                showPicker(true);
                break;
            case 1:
                showPicker(false);
                break;
            case 2:
                // ActivityEventHandler 1 is the callback; its run reloads the cached lists, picks
                // the tweak and server, redraws their rows and shows "Lists updated".
                VpnUtils.refreshLists(activity, new ActivityEventHandler(1, activity));
                break;
            case 3:
                // ActivityCallback 2 keeps the update link as the version line's tag.
                Object link = view.getTag();
                // A tag that is missing, not a String, or empty opens nothing, so the tap is a
                // no-op until a link is known.
                if (link instanceof String && !((String) link).isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) link)));
                }
                break;
            default:
                // Any one sign of a running or starting VPN makes the tap a stop: the helper's
                // active flag, the connecting flag, or a lock icon that shows connecting or
                // connected. A tap during a connect therefore cancels it.
                if (activity.vpnHelper.isVpnActive() || activity.connecting
                        || "icon_lock_connecting".equals(activity.lockIconName)
                        || "icon_lock_connected".equals(activity.lockIconName)) {
                    // stopRequested goes up first so a probe outcome still on its way fails
                    // nothing over. The three tasks posted on lockView are then removed so that
                    // none fires after the stop.
                    activity.stopRequested = true;
                    activity.lockView.removeCallbacks(activity.connectTimeoutTask);
                    activity.lockView.removeCallbacks(activity.stallCheckTask);
                    activity.lockView.removeCallbacks(activity.failRetryTask);
                    activity.connecting = false;
                    activity.decoyPending = false;
                    activity.vpnHelper.stopTunnels();
                    activity.resetLockIcon();
                } else {
                    // Cleared so that a failed probe of this new connect may fail over again.
                    activity.stopRequested = false;
                    activity.connect();
                }
        }
    }

    /**
     * Rebuilds the list that the picker shows, tweaks or servers. Callers follow it with
     * notifyDataSetChanged so the open dialog redraws.
     */
    private void rebuild(boolean tweaks) {
        if (tweaks) {
            this.activity.rebuildVisibleTweaks();
        } else {
            this.activity.rebuildServerFilter();
        }
    }

    private void showPicker(boolean tweaks) {
        MainActivity activity = this.activity;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_picker, null);
        ((TextView) content.findViewById(R.id.title)).setText(tweaks ? "Choose a tweak" : "Choose a server");
        // The list is rebuilt before the adapter is reused. Each adapter is made once, over the
        // activity's visible list, and kept for later dialogs.
        rebuild(tweaks);
        ConfigAdapter adapter;
        if (tweaks) {
            if (activity.tweakAdapter == null) {
                activity.tweakAdapter = new ConfigAdapter(activity, activity.visibleTweaks);
            }
            adapter = activity.tweakAdapter;
        } else {
            if (activity.serverAdapter == null) {
                activity.serverAdapter = new ConfigAdapter(activity, activity.visibleServers);
            }
            adapter = activity.serverAdapter;
        }
        adapter.notifyDataSetChanged();
        ListView list = (ListView) content.findViewById(R.id.list);
        list.setAdapter(adapter);
        // A null filter shows as "all" in the spinner.
        String filter = tweaks ? activity.tweakCountryFilter : activity.serverCountryFilter;
        activity.setupCountrySpinner(content, MainActivity.getCodes(tweaks ? activity.tweakList : activity.serverList),
                filter == null ? "all" : filter, code -> {
                    if (tweaks) {
                        activity.tweakCountryFilter = (String) code;
                    } else {
                        activity.serverCountryFilter = (String) code;
                    }
                    rebuild(tweaks);
                    adapter.notifyDataSetChanged();
                    return Unit.INSTANCE;
                });
        AlertDialog dialog = activity.showOverlayDialog(content);
        list.setOnItemClickListener((parent, row, position, id) -> {
            ConnectionConfig item = (ConnectionConfig) adapter.getItem(position);
            if (item.groupHeader) {
                // remove answers true only when the key was already pinned, so a tap toggles it: a
                // pinned key is removed, an unpinned key is added. A header tap keeps the dialog
                // open.
                if (!activity.pinnedKeys.remove(item.key)) {
                    activity.pinnedKeys.add(item.key);
                }
                rebuild(tweaks);
                adapter.notifyDataSetChanged();
                return;
            }
            if (!item.enabled) {
                return;
            }
            if (tweaks) {
                // indexOf maps the row back to its place in the full list, not in the filtered
                // one, since visible row 0 may be entry 5 of tweakList.
                activity.saveTweakIndex(activity.tweakList.indexOf(item), true);
            } else {
                activity.saveServerIndex(activity.serverList.indexOf(item), true);
            }
            activity.refreshViews();
            // Only a new tweak runs the SNI probe again.
            if (tweaks) {
                activity.probeSni();
            }
            // A new pick while connected reconnects with it.
            activity.restartTunnel();
            dialog.dismiss();
        });
    }
}
