/*
 * List adapter of the picker dialogs: one item_config row per tweak or server, bound by
 * MainActivity.bindServerRow; a group header's name ends in " ▾" when open and " ▸" when closed.
 * Disabled items are shown but cannot be clicked.
 */
package app.servers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import java.util.List;

public final class ConfigAdapter extends BaseAdapter {
    public final Context context;
    public final List items;

    public ConfigAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        ConnectionConfig config = (ConnectionConfig) this.items.get(position);
        return config.groupHeader || config.enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(this.context).inflate(R.layout.item_config, parent, false);
        ConnectionConfig config = (ConnectionConfig) this.items.get(position);
        MainActivity.bindServerRow(row, config);
        if (config.groupHeader) {
            ((TextView) row.findViewById(R.id.name))
                    .setText(VpnUtils.displayName(config.name) + (config.groupOpen ? " ▾" : " ▸"));
        }
        row.setAlpha(config.groupHeader || config.enabled ? 1.0F : 0.4F);
        return row;
    }
}
