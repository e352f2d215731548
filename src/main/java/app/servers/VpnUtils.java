/*
 * Shared helpers: the app's preferences, the tweak and server lists cached in them and their
 * download, QR decoding of a picked image, the tile's and widget's view of the VPN state, and the
 * window's fonts and insets.
 */
package app.servers;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.vpn.ApexWidget;
import com.pelrovik.vpn.R;
import com.pelrovik.vpn.VpnTunnelService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own: everything it keeps lives in the "apex" preferences file, which every
 * method here reads and writes.
 */
public final class VpnUtils {
    /**
     * refreshLists downloads these two lists in turn; their bodies are cached under tweaks_json
     * and servers_json, which loadTweaks and loadServers read back.
     */
    public static final String TWEAKS_URL = "https://api.app.example/api/tweaks.json";
    public static final String SERVERS_URL = "https://api.app.example/api/servers.json";

    private VpnUtils() {
    }

    /**
     * isVpnWanted opens the same file by name directly, so the name must stay the same in both
     * places.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("apex", Context.MODE_PRIVATE);
    }

    public static ArrayList loadTweaks(Context context) {
        return parseList(context, getPrefs(context).getString("tweaks_json", ""));
    }

    public static ArrayList loadServers(Context context) {
        return parseList(context, getPrefs(context).getString("servers_json", ""));
    }

    /**
     * The list is declared outside the try, so when an item partway through throws, the items
     * parsed before it are still returned and the rest are dropped.
     */
    public static ArrayList parseList(Context context, String json) {
        ArrayList<ConnectionConfig> list = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws for an element that is not an object, which ends the loop
                // through the catch below.
                JSONObject item = items.getJSONObject(i);
                ConnectionConfig config = new ConnectionConfig();
                config.config = item;
                config.name = item.optString("name");
                config.country = item.optString("country");
                config.description = item.optString("description");
                config.key = item.optString("key");
                config.groupHeader = item.optBoolean("group_header");
                config.groupMember = item.optBoolean("group_member");
                // enabled counts as true when the key is absent, while group_header and
                // group_member count as false.
                config.enabled = item.optBoolean("enabled", true);
                config.connectionMode = item.optInt("connection_mode");
                config.serverHost = item.optString("server_host");
                // The port is kept here as a string; ServerProbe and TunnelProfileBuilder read
                // server_port from the raw config as an int instead.
                config.serverPort = item.optString("server_port");
                config.protocol = item.optString("protocol");
                String icon = item.optString("icon");
                if (!icon.isEmpty()) {
                    // getIdentifier gives 0 when no drawable has that name; an item with no icon
                    // key leaves iconRes untouched.
                    config.iconRes = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                }
                list.add(config);
            }
        } catch (JSONException e) {
            // nothing cached yet, or a broken cache: no list
        }
        return list;
    }

    /** Downloads the tweak list, then the server list, caches each valid one and calls back. */
    public static void refreshLists(Activity activity, Runnable callback) {
        // The server request starts only after the tweak answer arrives, so the callback runs
        // once, after both answers; a null tweak answer still goes on to the servers.
        ApiClient.get(TWEAKS_URL, tweaks -> {
            cacheList(activity, "tweaks_json", (String) tweaks);
            ApiClient.get(SERVERS_URL, servers -> {
                cacheList(activity, "servers_json", (String) servers);
                // Both lists are cached even when the activity was destroyed while the requests
                // ran; only the callback is skipped.
                if (!activity.isDestroyed()) callback.run();
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private static void cacheList(Context context, String key, String body) {
        // Only a body that parses to at least one item replaces the cache, so a failed, empty or
        // unreadable download keeps the last good list.
        if (body == null || parseList(context, body).isEmpty()) return;
        getPrefs(context).edit().putString(key, body).apply();
    }

    public static String displayName(String name) {
        return name == null ? "" : name.trim();
    }

    /** Loads a picked image, scaled down so its longer side is at most 1024 pixels. */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the image size without decoding pixels; its stream is then
        // used up, so the second pass opens the uri again.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles as long as halving again still leaves the longer side at 1024 or
        // more; an image whose longer side is below 2048 stays at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 1024) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** The text of the QR code in the image, or null when it holds none. */
    public static String decodeQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills the array row by row, using width as the stride, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Looking only for QR codes and trying harder trades decoding speed for a better chance of
        // finding a code in a photo.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binary, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The state the tile shows: a toggle still pending while ui_want_at is set, else the real one. */
    public static boolean isVpnWanted(Context context) {
        SharedPreferences shared = context.getSharedPreferences("apex", Context.MODE_PRIVATE);
        // Whether the key exists, not its value, decides the case: a pending toggle overrides
        // whatever the engines report.
        if (shared.contains("ui_want_at")) {
            return shared.getBoolean("ui_want", false);
        }
        // The VPN counts as on when either the OpenVPN engine or the UDP tunnel is up.
        return OpenVPNService.ACTIVE || UDPTunnelStatus.isConnected();
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int id) {
        boolean on = isVpnWanted(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_apex);
        views.setImageViewResource(R.id.widget_icon, on ? R.drawable.ic_vpn : R.drawable.ic_vpn_off);
        views.setTextViewText(R.id.widget_label, on ? "VPN on" : "VPN off");
        // The action is the opposite of the state shown, so tapping the icon toggles it.
        Intent toggle = new Intent(context, VpnTunnelService.class)
                .setAction(on ? "com.pelrovik.vpn.TUNNEL_STOP" : "com.pelrovik.vpn.TUNNEL_START");
        // Every widget uses request code 1, so they share one PendingIntent, and
        // FLAG_UPDATE_CURRENT gives it the newest action; Android 12 and later require the
        // mutability flag.
        views.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getService(context, 1, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(id, views);
    }

    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null manager, on a device without widget support, leaves nothing to update.
        if (manager == null) return;
        for (int id : manager.getAppWidgetIds(new ComponentName(context, ApexWidget.class))) {
            updateWidget(context, manager, id);
        }
    }

    /** Gives every text in the tree the app's sans-serif face, keeping its style. */
    public static void applyFonts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view with no typeface set gets NORMAL, so bold or italic is kept only where a face
            // already exists.
            Typeface current = text.getTypeface();
            text.setTypeface(Typeface.create(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Buttons and edit fields are TextViews too, so they are restyled by the first branch;
            // only groups are descended into.
            for (int i = 0; i < group.getChildCount(); i++) applyFonts(group.getChildAt(i));
        }
    }

    /** Pads the window's content clear of the system bars. */
    public static void applyInsets(View view) {
        if (view == null) return;
        // Replaces any listener already on the view, and returns the insets unconsumed so children
        // still receive them.
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for a fresh inset pass, so the padding is applied without waiting for the next
        // layout change.
        view.requestApplyInsets();
    }
}
