package com.pelrovik.vpn;

import app.dispatch.EventRunnable;

import app.probe.ReachProbe;

import app.tasks.ActivityCallback;
import app.tasks.LockSyncTask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;
import androidx.lifecycle.LifecycleRegistry;

import com.pelrovik.boltnetvpn.Encryption;
import com.pelrovik.boltnetvpn.SlowDNSTunnel;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.boltnetvpn.V2RayTunnel;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.servers.ActivityEventHandler;
import app.servers.ServerProbe;
import app.servers.ApiClient;
import app.servers.CellularCallback;
import app.servers.ClickAction;
import app.servers.ConfigAdapter;
import app.servers.ConnectionConfig;
import app.servers.ConnectionCounter;
import app.servers.CountryPickerTouchListener;
import app.servers.DataSettingObserver;
import app.servers.DecoyPool;
import app.servers.AccountClickListener;
import app.servers.HexByteFormatter;
import app.servers.LockResetTask;
import app.servers.MainActivityTask;
import app.servers.PhoneStateWatcher;
import app.servers.ResponseHandler;
import app.servers.Result;
import app.servers.ServerPicker;
import app.servers.SimInfo;
import app.servers.SubscriptionWatcher;
import app.servers.TelephonyCallback31;
import app.servers.TunnelStartTask;
import app.servers.ValueProvider;
import app.servers.VpnController;
import app.servers.VpnUtils;

import app.worker.ConnectionReportSender;

import net.openvpn.openvpn.OpenVPNService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntProgression;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity implements UDPTunnelStatus.TunnelStateListener {
    public static final int STABLE = 0;
    public static final int ZERO_CODE = 0;
    public DataSettingObserver dataSettingObserver;
    public boolean decoyPending;
    public int decoyRolls;
    public CellularCallback cellularCallback;
    public boolean coldStart;
    public long connectStartedAt;
    public int connectAttempts;
    public Object telephonyWatcher;
    public ArrayList tweakList;
    public ArrayList serverList;
    public final ArrayList visibleTweaks;
    public final ArrayList visibleServers;
    public String tweakCountryFilter;
    public String serverCountryFilter;
    public final LinkedHashSet pinnedKeys;
    public final Lazy prefsLazy;
    public LockSyncTask lockTimeoutTask;
    public View tweakView;
    public View serverView;
    public ImageView lockView;
    public boolean connecting;
    public boolean reportSent;
    public boolean stopRequested;
    public VpnController vpnHelper;
    public ConfigAdapter tweakAdapter;
    public ConfigAdapter serverAdapter;
    public String lockIconName;
    public List measuredServers;
    public int failoverCount;
    public final LinkedHashSet triedServers;
    public final int maxFailovers;
    public final long connectTimeoutMs;
    public int startedTweakIndex;
    public final int maxDecoyRolls;
    public boolean tunnelReady;
    public final long lockDelayMs;
    public long lockShownAt;
    public long lastActivityAt;
    public final long stallTimeoutMs;
    public long pendingSince;
    public final LinkedHashSet triedTweaks;
    public String simCarrierKey;
    public Object tweakStats;
    public Object serverStats;
    public SubscriptionWatcher subscriptionWatcher;
    public final MainActivityTask stallCheckTask;
    public final MainActivityTask idleResetTask;
    public final MainActivityTask connectTimeoutTask;
    public final MainActivityTask failRetryTask;
    public final LockResetTask lockResetTask;

    public MainActivity() {
        ValueProvider prefsProvider = new ValueProvider(this, 0);
        this.prefsLazy = LazyKt.lazy(prefsProvider);
        new Random();
        this.tweakList = new ArrayList<>();
        this.serverList = new ArrayList<>();
        this.visibleTweaks = new ArrayList<>();
        this.visibleServers = new ArrayList<>();
        this.pinnedKeys = new LinkedHashSet<>();
        this.lockIconName = "";
        List emptyList = CollectionsKt.emptyList();
        this.measuredServers = emptyList;
        this.triedServers = new LinkedHashSet<>();
        this.maxFailovers = 4;
        this.connectTimeoutMs = 45000L;
        this.startedTweakIndex = -1;
        this.maxDecoyRolls = 2;
        this.lockDelayMs = 5000L;
        this.stallTimeoutMs = 25000L;
        this.pendingSince = -1L;
        this.triedTweaks = new LinkedHashSet<>();
        this.simCarrierKey = "";
        this.tweakStats = emptyList;
        this.serverStats = emptyList;
        this.idleResetTask = new MainActivityTask(0, this);
        this.connectTimeoutTask = new MainActivityTask(1, this);
        this.failRetryTask = new MainActivityTask(2, this);
        this.stallCheckTask = new MainActivityTask(3, this);
        this.lockResetTask = new LockResetTask(this);
    }

    public static void bindServerRow(View row, ConnectionConfig config) {
        ImageView icon = row.findViewById(R.id.icon);
        int iconRes = config.iconRes;
        int hidden = View.GONE;
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) row.findViewById(R.id.name)).setText(VpnUtils.displayName(config.name));
        TextView description = row.findViewById(R.id.description);
        description.setText(config.description);
        description.setVisibility(!StringsKt.isBlank(config.description) ? View.VISIBLE : hidden);
    }

    public static String countryName(String code) {
        String safeCode = code == null ? "" : code;
        String upper = safeCode.toUpperCase(Locale.US);
        switch (upper) {
            case "AE":
                return "UAE";
            case "AF":
                return "Afghanistan";
            case "AO":
                return "Angola";
            case "AR":
                return "Argentina";
            case "AT":
                return "Austria";
            case "BD":
                return "Bangladesh";
            case "CA":
                return "Canada";
            case "CO":
                return "Colombia";
            case "CU":
                return "Cuba";
            case "CZ":
                return "Czechia";
            case "DE":
                return "Germany";
            case "DO":
                return "Dominican Republic";
            case "EG":
                return "Egypt";
            case "FI":
                return "Finland";
            case "FR":
                return "France";
            case "GB":
                return "United Kingdom";
            case "GT":
                return "Guatemala";
            case "HN":
                return "Honduras";
            case "IE":
                return "Ireland";
            case "IN":
                return "India";
            case "IQ":
                return "Iraq";
            case "JO":
                return "Jordan";
            case "KE":
                return "Kenya";
            case "KW":
                return "Kuwait";
            case "KZ":
                return "Kazakhstan";
            case "LK":
                return "Sri Lanka";
            case "MA":
                return "Morocco";
            case "MV":
                return "Maldives";
            case "MX":
                return "Mexico";
            case "MY":
                return "Malaysia";
            case "MZ":
                return "Mozambique";
            case "NL":
                return "Netherlands";
            case "NZ":
                return "New Zealand";
            case "OM":
                return "Oman";
            case "PK":
                return "Pakistan";
            case "QA":
                return "Qatar";
            case "RU":
                return "Russia";
            case "SA":
                return "Saudi Arabia";
            case "SG":
                return "Singapore";
            case "SV":
                return "El Salvador";
            case "SY":
                return "Syria";
            case "TR":
                return "Turkey";
            case "TT":
                return "Trinidad & Tobago";
            case "UA":
                return "Ukraine";
            case "US":
                return "United States";
            case "WW":
                return "Worldwide";
            case "ZA":
                return "South Africa";
            case "ZW":
                return "Zimbabwe";
            case "ALL":
                break;
            case "all":
                break;
            default:
                return upper;
        }
        return "All Countries";
    }

    public static ArrayList getCodes(ArrayList items) {
        ArrayList codes = CollectionsKt.arrayListOf("all");
        int size = items.size();
        int i = 0;
        while (i < size) {
            Object item = items.get(i);
            i++;
            String code = ((ConnectionConfig) item).country.toUpperCase(Locale.US);
            if (code.length() > 0 && !codes.contains(code)) {
                codes.add(code);
            }
        }
        return codes;
    }

    public static final void showExpiry(TextView expiry, MainActivity activity, String date) {
        String day = null;
        if (date != null) {
            if (StringsKt.isBlank(date) || date.equals("null")) {
                date = null;
            }
            if (date != null) {
                day = StringsKt.take(date, 10);
            }
        }
        if (day == null) {
            expiry.setVisibility(View.GONE);
            return;
        }
        expiry.setVisibility(View.VISIBLE);
        expiry.setText(day);
        long daysLeft = 9999L;
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
            if (parsed != null) {
                daysLeft = (parsed.getTime() - System.currentTimeMillis()) / 86400000L;
            }
        } catch (Exception ignored) {
        }
        // Highlight accounts that expire within three days.
        expiry.setTextColor(daysLeft <= 3L ? -1739917 : -7829368);
    }

    public static List brandsForMcc(String operator) {
        if (operator.equals("42001")) {
            return CollectionsKt.listOf("jawwy", "stc");
        }
        return CollectionsKt.emptyList();
    }

    public static boolean matchesCountry(ConnectionConfig config, String code) {
        if (!code.equals("all")) {
            String country = config.country.toUpperCase(Locale.US);
            if (country.length() != 0 && !country.equals(code)) {
                return false;
            }
        }
        return true;
    }

    public static String stripToAlnum(String text) {
        String lower = text.toLowerCase(Locale.US);
        StringBuilder builder = new StringBuilder();
        int length = lower.length();
        for (int i = 0; i < length; i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static boolean orderMatches(ConnectionConfig config, String brand) {
        if (!config.groupHeader) {
            String wanted = stripToAlnum(brand);
            if (wanted.length() >= 2) {
                String key = config.key;
                int colon = StringsKt.indexOf(key, ':', 0, false);
                String suffix;
                if (colon == -1) {
                    suffix = "";
                } else {
                    suffix = key.substring(colon + 1, key.length());
                }
                String carrier = stripToAlnum(suffix);
                if (carrier.length() > 0 && (StringsKt.contains(carrier, wanted, false) || carrier.length() >= 3 && StringsKt.contains(wanted, carrier, false))
                        || wanted.length() >= 3 && StringsKt.contains(stripToAlnum(config.name), wanted, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final void handleDataSimChange(MainActivity activity, String reason) {
        VpnController vpn = activity.vpnHelper;
        if (!vpn.isVpnActive()) {
            String operator = SimInfo.dataOperator(activity);
            if (operator.length() > 0 && !operator.equals(activity.simCarrierKey)) {
                Log.i("Apex", "data SIM changed (" + reason + "): " + SimInfo.describe(activity));
                activity.getPrefs().edit().remove("tweak_manual").remove("server_manual").apply();
                activity.coldStart = true;
                activity.failoverCount = 0;
                activity.triedTweaks.clear();
                activity.triedServers.clear();
                activity.decoyRolls = 0;
                activity.autoSelectCarrier();
                activity.refreshViews();
                ConnectionCounter.count = 0L;
                activity.probeSni();
                VpnUtils.refreshLists(activity, new ActivityEventHandler(4, activity));
            }
        }
    }

    public static String normalizeCarrier(String carrier) {
        String name = carrier.toLowerCase(Locale.US);
        if (StringsKt.isBlank(name)) {
            return "";
        }
        if (StringsKt.contains(name, "jawwy", false)) {
            return "jawwy";
        }
        if (StringsKt.contains(name, "stc", false)) {
            return "stc";
        }
        if (StringsKt.contains(name, "mobily", false)) {
            return "mobily";
        }
        if (StringsKt.contains(name, "zain", false)) {
            return "zain";
        }
        if (StringsKt.contains(name, "salam", false)) {
            return "salam";
        }
        if (StringsKt.contains(name, "lebara", false)) {
            return "lebara";
        }
        if (StringsKt.contains(name, "virgin", false)) {
            return "virgin";
        }
        if (StringsKt.contains(name, "red bull", false) || StringsKt.contains(name, "redbull", false)) {
            return "red bull";
        }
        if (StringsKt.contains(name, "friendi", false)) {
            return "friendi";
        }
        if (StringsKt.contains(name, "etisalat", false) || StringsKt.contains(name, "e&", false)) {
            return "etisalat";
        }
        if (StringsKt.contains(name, "dhiraagu", false) || StringsKt.contains(name, "dhiragoo", false)) {
            return "dhiraagu";
        }
        if (StringsKt.contains(name, "ooredoo", false)) {
            return "ooredoo";
        }
        if (StringsKt.startsWith(name, "du", false)) {
            return "du";
        }
        // Unknown carrier: fall back to its first word.
        return CollectionsKt.first(StringsKt.split(name, new String[]{" "}, false, 0));
    }

    public final void clearConnecting() {
        this.lockView.removeCallbacks(this.failRetryTask);
        this.connecting = false;
        this.setLockIcon("icon_lock_connecting", false);
    }

    public final boolean tryDecoyRoll() {
        if (this.decoyRolls < this.maxDecoyRolls) {
            ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
            String host;
            JSONObject config;
            if (tweak == null || (config = tweak.config) == null || (host = config.optString("proxy_host", "")) == null) {
                host = "";
            }
            int edges = DecoyPool.edgeCount(host);
            if (edges > 1) {
                HashMap rolls = DecoyPool.rolls;
                int roll;
                synchronized (rolls) {
                    Integer previous = (Integer) rolls.get(host);
                    roll = (previous != null ? previous.intValue() : 0) + 1;
                    rolls.put(host, roll);
                }
                // Move to the next edge of the proxy host; wrapping back to the first edge ends the rolls.
                if (Math.floorMod(roll, edges) != 0) {
                    Log.i("Apex", "decoy roll " + ++this.decoyRolls + "/" + this.maxDecoyRolls + ": " + host + " -> "
                            + DecoyPool.currentEdge(host) + " of " + DecoyPool.edgeCount(host) + " edges");
                    this.vpnHelper.stopTunnels();
                    this.decoyPending = true;
                    this.lockView.postDelayed(new MainActivityTask(6, this), 600L);
                    return true;
                }
            }
        }
        return false;
    }

    public final void failoverServer() {
        int count = this.failoverCount;
        int budget = this.maxFailovers;
        if (count >= budget) {
            Log.i("Apex", "failover budget spent after " + count + " servers");
            return;
        }
        Integer current = this.pickServerIndex();
        Set tried = this.triedServers;
        tried.add(current);
        Iterator iterator = this.measuredServers.iterator();
        Object found;
        while (true) {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
            Result result = (Result) found;
            long latency = result.ms;
            int index = result.index;
            if (latency < 0L || tried.contains(index)) {
                continue;
            }
            int size = this.serverList.size();
            if (index >= 0 && index < size) {
                break;
            }
        }
        Result best = (Result) found;
        Integer next;
        if (best == null) {
            // Nothing measured is left: take the next usable server in list order.
            Iterator range = IntProgression.Companion.fromClosedRange(0, this.serverList.size() - 1, 1).iterator();
            while (true) {
                Object candidate;
                if (range.hasNext()) {
                    candidate = range.next();
                    int index = ((Number) candidate).intValue();
                    if (tried.contains(index) || index == this.pickServerIndex()) {
                        continue;
                    }
                    if (!ServerPicker.isUsable((ConnectionConfig) this.serverList.get(index))) {
                        continue;
                    }
                } else {
                    candidate = null;
                }
                next = (Integer) candidate;
                break;
            }
        } else {
            next = best.index;
        }
        if (next != null) {
            int index = next;
            int attempt = ++this.failoverCount;
            ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(this.serverList, index);
            String name;
            if (server == null || (name = server.name) == null) {
                name = String.valueOf(index);
            }
            Iterator results = this.measuredServers.iterator();
            Object match;
            do {
                if (!results.hasNext()) {
                    match = null;
                    break;
                }
                match = results.next();
            } while (((Result) match).index != index);
            Result measured = (Result) match;
            String detail = measured != null ? " (" + measured.ms + "ms measured)" : " (unmeasured, health order)";
            Log.i("Apex", "failover " + attempt + "/" + budget + " to " + name + detail);
            this.saveServerIndex(index, false);
            this.refreshViews();
            this.vpnHelper.stopTunnels();
            ConnectionCounter.count = 0L;
            this.decoyPending = true;
            this.lockView.postDelayed(new MainActivityTask(5, this), 600L);
            return;
        }
        Log.i("Apex", "no untried server left");
    }

    public final void reportConnection(String reason, boolean ok) {
        try {
            if (!this.reportSent) {
                this.reportSent = true;
                ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(this.serverList, this.pickServerIndex());
                if (server != null) {
                    ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
                    JSONObject tweakConfig = tweak != null ? tweak.config : null;
                    String host;
                    if (tweakConfig == null || (host = tweakConfig.optString("proxy_host")) == null) {
                        host = "";
                    }
                    if (StringsKt.isBlank(host)) {
                        host = server.config.optString("server_host", "");
                    }
                    if (!StringsKt.isBlank(host) && !host.equals("-1")) {
                        long elapsed = 0L;
                        if (this.connectStartedAt > 0L) {
                            elapsed = System.currentTimeMillis() - this.connectStartedAt;
                        }
                        JSONObject serverReport = new JSONObject().put("host", host).put("op", SimInfo.dataOperator(this));
                        String tweakName;
                        if (tweak == null || (tweakName = tweak.name) == null) {
                            tweakName = "";
                        }
                        JSONObject serverResult = serverReport.put("tweak", tweakName).put("ok", ok).put("ms", elapsed);
                        ApiClient.post(serverResult, "/api/server-report");
                        TelephonyManager manager = SimInfo.telephonyManager(this);
                        int dbm = 0;
                        int level = -1;
                        Triple signal;
                        if (manager == null) {
                            signal = new Triple(0, -1, "");
                        } else {
                            try {
                                CellSignalStrength cell = null;
                                SignalStrength strength = manager.getSignalStrength();
                                if (strength != null) {
                                    List<CellSignalStrength> cells = strength.getCellSignalStrengths();
                                    if (cells != null && !cells.isEmpty()) {
                                        cell = cells.get(0);
                                    }
                                }
                                if (cell != null) {
                                    dbm = cell.getDbm();
                                    level = cell.getLevel();
                                }
                            } catch (Throwable ignored) {
                            }
                            String network;
                            try {
                                int type = manager.getDataNetworkType();
                                if (type == 1 || type == 2) {
                                    network = "2g";
                                } else if (type == 3 || type == 8 || type == 10) {
                                    network = "3g";
                                } else if (type == 13) {
                                    network = "lte";
                                } else if (type == 15) {
                                    network = "3g";
                                } else {
                                    network = type != 20 ? "cell" : "nr";
                                }
                            } catch (Throwable e) {
                                network = "";
                            }
                            signal = new Triple(dbm, level, network);
                        }
                        int rssi = ((Number) signal.getFirst()).intValue();
                        int signalLevel = ((Number) signal.getSecond()).intValue();
                        String tweakLabel;
                        if (tweak == null || (tweakLabel = tweak.name) == null) {
                            tweakLabel = "";
                        }
                        String kind = "free";
                        if (!StringsKt.contains(tweakLabel, "free", true)) {
                            kind = !StringsKt.contains(tweakLabel, "test", true) && !StringsKt.contains(tweakLabel, "v2ray", true)
                                    && !StringsKt.contains(tweakLabel, "location ip", true) && !StringsKt.isBlank(tweakLabel) ? "package" : "";
                        }
                        String androidId = this.getAndroidId();
                        String device;
                        try {
                            if (StringsKt.isBlank(androidId)) {
                                device = "";
                            } else {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                byte[] bytes = androidId.getBytes(Charsets.UTF_8);
                                byte[] hash = digest.digest(bytes);
                                device = StringsKt.take(ArraysKt.joinToString(hash, "", "", "", -1, "...", new HexByteFormatter(16)), 16);
                            }
                        } catch (Throwable e) {
                            device = "";
                        }
                        String user = this.getPrefs().getString("user", "");
                        JSONObject report = new JSONObject().put("user", user != null ? user : "").put("device", device)
                                .put("op", SimInfo.dataOperator(this));
                        String learned = this.getBrand(SimInfo.dataOperator(this));
                        JSONObject fullReport = report.put("carrier", learned.length() <= 0 ? normalizeCarrier(SimInfo.operatorName(this)) : learned)
                                .put("country", SimInfo.simCountry(this)).put("net", signal.getThird()).put("rssi", rssi)
                                .put("level", signalLevel).put("tweak", tweakLabel).put("kind", kind).put("server", server.name)
                                .put("ok", ok).put("reason", reason).put("connect_ms", elapsed).put("ver", "2.10");
                        if (ok) {
                            new Thread(new ConnectionReportSender(this, fullReport)).start();
                        } else {
                            ApiClient.post(fullReport, "/api/conn-report");
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean failoverBrand() {
        List brands = brandsForMcc(SimInfo.dataOperator(this));
        if (!brands.isEmpty()) {
            String current = this.matchCarrierBrand((ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex()));
            Set tried = this.triedTweaks;
            if (current != null) {
                tried.add(current);
            }
            Iterator iterator = brands.iterator();
            Object candidate;
            do {
                if (!iterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = iterator.next();
            } while (tried.contains((String) candidate));
            String brand = (String) candidate;
            if (brand == null) {
                return false;
            }
            tried.add(brand);
            int index = this.findTweakIndex(brand, SimInfo.simCountry(this));
            if (index < 0) {
                return false;
            }
            Log.i("Apex", "brand failover -> " + brand + ": " + ((ConnectionConfig) this.tweakList.get(index)).name);
            this.saveTweakIndex(index, false);
            this.getPrefs().edit().putString("tweak_carrier", brand).apply();
            this.refreshViews();
            this.vpnHelper.stopTunnels();
            this.decoyPending = true;
            this.lockView.postDelayed(new MainActivityTask(4, this), 600L);
            return true;
        }
        return false;
    }

    public final AlertDialog showOverlayDialog(View content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.OverlayDialog);
        builder.P.mView = content;
        AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        VpnUtils.applyInsets(window != null ? window.getDecorView() : null);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(-1, -1);
            dialogWindow.clearFlags(2);
            dialogWindow.setDimAmount(0.0F);
        }
        return dialog;
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) this.prefsLazy.getValue();
    }

    public final int findTweakIndex(String brand, String country) {
        if (country.length() > 0) {
            ArrayList tweaks = this.tweakList;
            boolean anyCountry = false;
            for (Object item : tweaks) {
                if (((ConnectionConfig) item).country.length() > 0) {
                    anyCountry = true;
                    break;
                }
            }
            if (anyCountry) {
                // Prefer a tweak made for this country, then one made for any country.
                int index = 0;
                for (Object item : tweaks) {
                    ConnectionConfig tweak = (ConnectionConfig) item;
                    if (orderMatches(tweak, brand) && StringsKt.equals(tweak.country, country, true)) {
                        return index;
                    }
                    index++;
                }
                index = 0;
                for (Object item : tweaks) {
                    ConnectionConfig tweak = (ConnectionConfig) item;
                    if (orderMatches(tweak, brand) && tweak.country.length() == 0) {
                        return index;
                    }
                    index++;
                }
                return -1;
            }
        }
        int index = 0;
        for (Object item : this.tweakList) {
            if (orderMatches((ConnectionConfig) item, brand)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public final void learnBrand() {
        String operator = SimInfo.dataOperator(this);
        if (!brandsForMcc(operator).isEmpty()) {
            String brand = this.matchCarrierBrand((ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex()));
            if (brand != null && !this.getBrand(operator).equals(brand)) {
                this.getPrefs().edit().putString("brand_".concat(operator), brand).putString("tweak_carrier", brand).apply();
                Log.i("Apex", "learned brand for " + operator + ": " + brand);
            }
        }
    }

    public final String getAndroidId() {
        String id = Settings.Secure.getString(this.getContentResolver(), "android_id");
        return id == null ? "" : id;
    }

    public final String getBrand(String operator) {
        if (operator.length() != 0) {
            String brand = this.getPrefs().getString("brand_".concat(operator), "");
            if (brand != null) {
                return brand;
            }
        }
        return "";
    }

    public final void loadServerLists() {
        this.tweakList = VpnUtils.loadTweaks(this);
        this.serverList = VpnUtils.loadServers(this);
    }

    public final void setupCountrySpinner(View dialog, List codes, String current, Function1 onPick) {
        Spinner spinner = dialog.findViewById(R.id.country);
        if (spinner == null) {
            return;
        }
        ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(codes, 10));
        Iterator iterator = codes.iterator();
        while (iterator.hasNext()) {
            labels.add(countryName((String) iterator.next()));
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int selected = codes.indexOf(current);
        spinner.setSelection(selected < 0 ? 0 : selected);
        spinner.setOnTouchListener(new CountryPickerTouchListener(this, codes, spinner, onPick));
    }

    public final String getPassword() {
        String pass = this.getPrefs().getString("pass", "");
        if (pass != null) {
            return StringsKt.trim(pass).toString();
        }
        return "";
    }

    public final int pickServerIndex() {
        int index = ServerPicker.pickServer(this, this.serverList);
        if (!this.serverList.isEmpty()) {
            String saved = this.getPrefs().getString("server_name", "");
            String name = saved != null ? saved : "";
            ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(this.serverList, index);
            if (!name.equals(server != null ? server.name : null)) {
                this.saveServerIndex(index, false);
            }
        }
        return index;
    }

    public final int pickTweakIndex() {
        int index = ServerPicker.pickTweak(this, this.tweakList);
        if (!this.tweakList.isEmpty()) {
            String saved = this.getPrefs().getString("tweak_name", "");
            String name = saved != null ? saved : "";
            ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, index);
            if (!name.equals(tweak != null ? tweak.name : null)) {
                this.saveTweakIndex(index, false);
            }
        }
        return index;
    }

    public final String getUsername() {
        String user = this.getPrefs().getString("user", "");
        if (user != null) {
            return StringsKt.trim(user).toString();
        }
        return "";
    }

    @Override
    public final void onCreate(Bundle state) {
        try {
            super.onCreate(state);
            this.setContentView(R.layout.activity_main);
            this.lockView = this.findViewById(R.id.lock);
            this.tweakView = this.findViewById(R.id.tweak);
            this.serverView = this.findViewById(R.id.server);
            VpnController vpn = new VpnController(this);
            this.vpnHelper = vpn;
            vpn.connectSupplier = new ValueProvider(this, 1);
            vpn.profileSupplier = new ValueProvider(this, 2);
            vpn.vpnState = new ActivityEventHandler(5, this);
            this.bindService(new Intent(this, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND"), vpn.eventRelay, 1);
            this.lockView.setOnClickListener(new ClickAction(4, this));
            this.tweakView.setOnClickListener(new ClickAction(0, this));
            this.serverView.setOnClickListener(new ClickAction(1, this));
            this.findViewById(R.id.update).setOnClickListener(new ClickAction(2, this));
            this.coldStart = ApexApp.coldStart;
            ApexApp.coldStart = false;
            try {
                Log.i("Apex", "carriers seen: " + SimInfo.describe(this) + " cold=" + this.coldStart);
            } catch (Throwable ignored) {
            }
            this.loadServerLists();
            this.autoSelectCarrier();
            this.refreshViews();
            this.probeSni();
            this.resetLockIcon();
            TextView version = this.findViewById(R.id.version);
            version.setOnClickListener(new ClickAction(3, this));
            ActivityCallback versionCallback = new ActivityCallback(2, version);
            ApiClient.get("https://app.example/av/version.json?t=" + System.currentTimeMillis(), new ResponseHandler(this, versionCallback, 2));
            LinearLayout account = this.findViewById(R.id.account);
            if (account != null) {
                TextView userText = this.findViewById(R.id.account_user);
                TextView expiryText = this.findViewById(R.id.account_expiry);
                String user = this.getUsername();
                if (user.length() == 0) {
                    account.setVisibility(View.GONE);
                } else {
                    account.setVisibility(View.VISIBLE);
                    userText.setText(user);
                    account.setClickable(true);
                    account.setOnClickListener(new AccountClickListener(this, 0, user));
                    showExpiry(expiryText, this, this.getPrefs().getString("expiry", ""));
                    ApiClient.get("https://api.app.example/api/account.php?u=" + URLEncoder.encode(user, "UTF-8") + "&p="
                            + Encryption.md5(this.getPassword()) + "&i=" + Encryption.md5(this.getAndroidId()),
                            new ResponseHandler(this, expiryText, 0));
                }
            }
            if (!this.getPrefs().getBoolean("battery_asked", false)) {
                try {
                    PowerManager power = this.getSystemService(PowerManager.class);
                    if (power != null && !power.isIgnoringBatteryOptimizations(this.getPackageName())) {
                        this.getPrefs().edit().putBoolean("battery_asked", true).apply();
                        this.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                Uri.parse("package:" + this.getPackageName())));
                    } else {
                        this.getPrefs().edit().putBoolean("battery_asked", true).apply();
                    }
                } catch (Throwable e) {
                    Log.i("Apex", "battery exemption prompt failed: " + e);
                }
            }
            VpnUtils.refreshLists(this, new ActivityEventHandler(0, this));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        VpnController vpn = this.vpnHelper;
        OpenVPNService service = vpn.openVpnService;
        if (service != null) {
            service.client_detach(vpn);
            vpn.openVpnService = null;
        }
        vpn.activity.unbindService(vpn.eventRelay);
    }

    @Override
    public final void onPause() {
        super.onPause();
        UDPTunnelStatus.rmvTunnelStateListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Window window = this.getWindow();
        VpnUtils.applyInsets(window != null ? window.getDecorView() : null);
        UDPTunnelStatus.addTunnelStateListener(this);
        this.autoSelectCarrier();
        this.refreshViews();
        this.probeSni();
        if (this.lockTimeoutTask == null) {
            LockSyncTask task = new LockSyncTask(13, this);
            this.lockTimeoutTask = task;
            this.lockView.postDelayed(task, 2000L);
        }
        if (this.subscriptionWatcher == null) {
            try {
                SubscriptionManager subscriptions = this.getSystemService(SubscriptionManager.class);
                SubscriptionWatcher watcher = new SubscriptionWatcher(this);
                if (Build.VERSION.SDK_INT >= 30) {
                    if (subscriptions != null) {
                        subscriptions.addOnSubscriptionsChangedListener(this.getMainExecutor(), watcher);
                    }
                } else if (subscriptions != null) {
                    subscriptions.addOnSubscriptionsChangedListener(watcher);
                }
                this.subscriptionWatcher = watcher;
            } catch (Throwable e) {
                Log.i("Apex", "no subscription watcher: " + e);
            }
        }
        if (this.telephonyWatcher == null) {
            try {
                TelephonyManager telephony = this.getSystemService(TelephonyManager.class);
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 31 && telephony != null) {
                    TelephonyCallback31 callback = new TelephonyCallback31(this);
                    telephony.registerTelephonyCallback(this.getMainExecutor(), callback);
                    this.telephonyWatcher = callback;
                } else if (sdk >= 30 && telephony != null) {
                    PhoneStateWatcher listener = new PhoneStateWatcher(this);
                    // Listens for changes of the active data subscription.
                    telephony.listen(listener, 4194304);
                    this.telephonyWatcher = listener;
                }
            } catch (Throwable e) {
                Log.i("Apex", "no active data watcher: " + e);
            }
        }
        if (this.dataSettingObserver == null) {
            try {
                Handler handler = new Handler(this.getMainLooper());
                DataSettingObserver observer = new DataSettingObserver(this, handler);
                this.getContentResolver()
                        .registerContentObserver(Settings.Global.getUriFor("multi_sim_data_call"), false, observer);
                this.dataSettingObserver = observer;
            } catch (Throwable e) {
                Log.i("Apex", "no data setting watcher: " + e);
            }
        }
        if (this.cellularCallback == null) {
            try {
                ConnectivityManager connectivity = this.getSystemService(ConnectivityManager.class);
                CellularCallback callback = new CellularCallback(this);
                NetworkRequest request = new NetworkRequest.Builder().addTransportType(0).build();
                if (connectivity != null) {
                    connectivity.registerNetworkCallback(request, callback);
                }
                this.cellularCallback = callback;
            } catch (Throwable e) {
                Log.i("Apex", "no cellular watcher: " + e);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The engine is not bound yet when a new screen starts, so its static flag tells a live VPN.
        if (!this.vpnHelper.isVpnActive() && !OpenVPNService.ACTIVE) {
            this.getPrefs().edit().remove("tweak_manual").remove("server_manual").apply();
            this.coldStart = true;
            this.failoverCount = 0;
            this.triedTweaks.clear();
            this.triedServers.clear();
            this.decoyRolls = 0;
        }
    }

    @Override
    public final void onStateChanged(UDPTunnelStatus.TunnelState state) {
        this.runOnUiThread(new EventRunnable(state, 4, this));
    }

    @Override
    public final void onStop() {
        super.onStop();
        LockSyncTask task = this.lockTimeoutTask;
        if (task != null) {
            this.lockView.removeCallbacks(task);
        }
        this.lockTimeoutTask = null;
        SubscriptionWatcher watcher = this.subscriptionWatcher;
        if (watcher != null) {
            try {
                SubscriptionManager subscriptions = this.getSystemService(SubscriptionManager.class);
                if (subscriptions != null) {
                    subscriptions.removeOnSubscriptionsChangedListener(watcher);
                }
            } catch (Throwable ignored) {
            }
        }
        this.subscriptionWatcher = null;
        Object telephonyListener = this.telephonyWatcher;
        if (telephonyListener != null) {
            try {
                TelephonyManager telephony = this.getSystemService(TelephonyManager.class);
                if (Build.VERSION.SDK_INT >= 31 && telephonyListener instanceof TelephonyCallback) {
                    if (telephony != null) {
                        telephony.unregisterTelephonyCallback((TelephonyCallback) telephonyListener);
                    }
                } else if (telephonyListener instanceof PhoneStateListener && telephony != null) {
                    telephony.listen((PhoneStateListener) telephonyListener, 0);
                }
            } catch (Throwable ignored) {
            }
        }
        this.telephonyWatcher = null;
        DataSettingObserver observer = this.dataSettingObserver;
        if (observer != null) {
            try {
                this.getContentResolver().unregisterContentObserver(observer);
            } catch (Throwable ignored) {
            }
        }
        this.dataSettingObserver = null;
        CellularCallback callback = this.cellularCallback;
        if (callback != null) {
            try {
                ConnectivityManager connectivity = this.getSystemService(ConnectivityManager.class);
                if (connectivity != null) {
                    connectivity.unregisterNetworkCallback(callback);
                }
            } catch (Throwable ignored) {
            }
        }
        this.cellularCallback = null;
    }

    public final void onConnectFailed(String reason) {
        Log.i("Apex", "connect failed: ".concat(reason));
        this.lockView.removeCallbacks(this.connectTimeoutTask);
        this.connecting = true;
        this.setLockIcon("icon_lock_fail", true);
        MainActivityTask retry = this.failRetryTask;
        this.lockView.removeCallbacks(retry);
        this.lockView.postDelayed(retry, 2700L);
    }

    public final void probeSni() {
        if (!this.serverList.isEmpty() && !this.getPrefs().getBoolean("server_manual", false)) {
            ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
            JSONObject config = tweak != null ? tweak.config : null;
            if (config != null) {
                String host = config.optString("proxy_host");
                if (!StringsKt.isBlank(host == null ? "" : host)) {
                    // A proxied tweak is only probed when one of its payloads uses the [host] placeholder.
                    List keys = CollectionsKt.listOf("payload", "custom_sni", "sni_payload");
                    if (keys.isEmpty()) {
                        return;
                    }
                    Iterator iterator = keys.iterator();
                    String value;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        value = config.optString((String) iterator.next());
                        if (value == null) {
                            value = "";
                        }
                    } while (!StringsKt.contains(value, "[host]", false));
                }
            }
            // Get or create the activity's lifecycle coroutine scope.
            LifecycleRegistry lifecycle = this.mLifecycleRegistry;
            AtomicReference scopeRef = lifecycle.internalScopeRef;
            LifecycleCoroutineScopeImpl scope;
            outer:
            while (true) {
                scope = (LifecycleCoroutineScopeImpl) scopeRef.get();
                if (scope != null) {
                    break;
                }
                CompletableJob job = SupervisorKt.SupervisorJob(null);
                CoroutineContext context = job.plus(Dispatchers.getMain().getImmediate());
                scope = new LifecycleCoroutineScopeImpl(lifecycle, context);
                do {
                    if (scopeRef.compareAndSet(null, scope)) {
                        BuildersKt.launch(scope, Dispatchers.getMain().getImmediate(), CoroutineStart.DEFAULT,
                                new LifecycleCoroutineScopeImpl.RegisterBlock(scope, null));
                        break outer;
                    }
                } while (scopeRef.get() == null);
            }
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServerProbe(this, config, null));
        }
    }

    public final void rebuildVisibleTweaks() {
        String filter = this.tweakCountryFilter;
        if (filter == null) {
            filter = "all";
        }
        ArrayList visible = this.visibleTweaks;
        visible.clear();
        ArrayList tweaks = this.tweakList;
        int size = tweaks.size();
        int i = 0;
        while (i < size) {
            Object item = tweaks.get(i);
            i++;
            ConnectionConfig tweak = (ConnectionConfig) item;
            if (matchesCountry(tweak, filter)) {
                Set pinned = this.pinnedKeys;
                if (tweak.groupHeader) {
                    tweak.groupOpen = pinned.contains(tweak.key);
                }
                if (tweak.groupMember && !pinned.contains(tweak.key)) {
                    continue;
                }
                visible.add(tweak);
            }
        }
    }

    public final void connect() {
        if (!this.stopRequested) {
            boolean decoy = this.decoyPending;
            this.lockView.removeCallbacks(this.failRetryTask);
            MainActivityTask stallCheck = this.stallCheckTask;
            this.lockView.removeCallbacks(stallCheck);
            this.decoyPending = false;
            if (!decoy || !this.tunnelReady) {
                if (!decoy) {
                    this.tunnelReady = false;
                    System.currentTimeMillis();
                    this.startedTweakIndex = this.pickTweakIndex();
                    MainActivityTask timeout = this.connectTimeoutTask;
                    this.lockView.removeCallbacks(timeout);
                    this.lockView.postDelayed(timeout, this.connectTimeoutMs);
                }
                this.connectStartedAt = System.currentTimeMillis();
                this.connectAttempts++;
                this.reportSent = false;
                this.connecting = false;
                ConnectionConfig current = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
                if (current != null) {
                    JSONObject currentConfig = current.config;
                    if (currentConfig != null) {
                        String host = currentConfig.optString("proxy_host", "");
                        if (host != null) {
                            DecoyPool.prepare(host);
                        }
                    }
                }
                if (this.getUsername().length() == 0 || this.getPassword().length() == 0) {
                    this.onConnectFailed("Sign in first.");
                    return;
                }
                ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
                if (tweak == null || tweak.groupHeader || this.serverList.isEmpty()) {
                    this.onConnectFailed("No server list yet. Pull down the update and try again.");
                    return;
                }
                this.clearConnecting();
                if (tweak.config.optInt("connection_mode", 0) == 7) {
                    try {
                        JSONObject config = tweak.config;
                        V2RayTunnel v2ray = this.vpnHelper.v2rayTunnel;
                        if (v2ray != null) {
                            v2ray.setVless(config.optString("vless_server"), config.optInt("vless_port", 443),
                                    config.optString("vless_uuid"), config.optString("vless_path", "/"),
                                    config.optString("vless_host"), config.optString("vless_sni"));
                        }
                        VpnController vpn = this.vpnHelper;
                        vpn.pendingCustomTunnel = true;
                        Boolean granted = vpn.prepareVpn();
                        if (granted != null && granted) {
                            vpn.pendingCustomTunnel = false;
                            V2RayTunnel tunnel = vpn.v2rayTunnel;
                            if (tunnel != null) {
                                tunnel.start();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.i("Apex", "v2ray tunnel failed to start: " + e);
                        this.onConnectFailed("Could not start the tunnel.");
                        return;
                    }
                } else if (tweak.config.optInt("connection_mode", 0) == 6) {
                    try {
                        UDPTunnel udp = this.vpnHelper.udpTunnel;
                        if (udp != null) {
                            udp.setAuthStr(String.format("%s:%s:%s",
                                    Arrays.copyOf(new Object[]{this.getUsername(), Encryption.md5(this.getPassword()), this.getAndroidId()}, 3)));
                        }
                        VpnController vpn = this.vpnHelper;
                        vpn.pendingCustomTunnel = true;
                        Boolean granted = vpn.prepareVpn();
                        if (granted != null && granted) {
                            vpn.pendingCustomTunnel = false;
                            UDPTunnel tunnel = vpn.udpTunnel;
                            if (tunnel != null) {
                                tunnel.start();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.i("Apex", "udp tunnel failed to start: " + e);
                        this.onConnectFailed("Could not start the tunnel.");
                        return;
                    }
                } else if (tweak.config.optInt("connection_mode", 0) == 9) {
                    try {
                        SlowDNSTunnel slowDns = this.vpnHelper.slowDnsTunnel;
                        if (slowDns != null) {
                            slowDns.setResolver(tweak.config.optString("slowdns_resolver", ""));
                        }
                        VpnController vpn = this.vpnHelper;
                        vpn.pendingCustomTunnel = false;
                        Boolean granted = vpn.prepareVpn();
                        if (granted != null && granted) {
                            SlowDNSTunnel tunnel = vpn.slowDnsTunnel;
                            if (tunnel != null) {
                                tunnel.start();
                            }
                            new Thread(new TunnelStartTask(vpn, 0)).start();
                            return;
                        }
                    } catch (Exception e) {
                        Log.i("Apex", "slowdns tunnel failed to start: " + e);
                        this.onConnectFailed("Could not start the tunnel.");
                        return;
                    }
                } else {
                    this.lockView.postDelayed(stallCheck, 28000L);
                    VpnController vpn = this.vpnHelper;
                    vpn.pendingCustomTunnel = false;
                    Boolean granted = vpn.prepareVpn();
                    if (granted != null && granted) {
                        vpn.startVpnConnect();
                    }
                }
            }
        }
    }

    public final void autoSelectCarrier() {
        if (!this.tweakList.isEmpty()) {
            this.simCarrierKey = SimInfo.dataOperator(this);
            String brand = this.getBrand(SimInfo.dataOperator(this));
            if (brand.length() <= 0) {
                brand = normalizeCarrier(SimInfo.operatorName(this));
            }
            if (brand.length() != 0) {
                String chosen = "";
                String saved = this.getPrefs().getString("tweak_carrier", "");
                boolean sameCarrier = (saved == null ? "" : saved).equals(brand);
                boolean manual = this.getPrefs().getBoolean("tweak_manual", false);
                if (!sameCarrier || this.coldStart || !manual) {
                    int defaultSubscription = -1;
                    int index = -1;
                    for (String candidate : CollectionsKt.distinct(CollectionsKt.listOf(brand, normalizeCarrier(SimInfo.operatorName(this))))) {
                        if (candidate.length() == 0) {
                            continue;
                        }
                        index = this.findTweakIndex(candidate, SimInfo.simCountry(this));
                        if (index >= 0) {
                            chosen = candidate;
                            break;
                        }
                    }
                    if (index >= 0) {
                        this.getPrefs().edit().remove("tweak_manual").putString("tweak_carrier", chosen).apply();
                        this.saveTweakIndex(index, false);
                        this.coldStart = false;
                        this.triedTweaks.clear();
                        Log.i("Apex", "auto-selected for " + chosen + ": " + ((ConnectionConfig) this.tweakList.get(index)).name);
                        return;
                    }
                    String country = SimInfo.simCountry(this);
                    ConnectionConfig current = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
                    String keeping;
                    if (current == null || (keeping = current.name) == null) {
                        keeping = "nothing";
                    }
                    Log.i("Apex", "no tweak matches carrier " + brand + " in " + country + ", keeping " + keeping);
                    if (sameCarrier && !this.coldStart) {
                        return;
                    }
                    try {
                        defaultSubscription = SubscriptionManager.getDefaultDataSubscriptionId();
                    } catch (Throwable ignored) {
                    }
                    // Suggest switching the data SIM when another SIM has a matching tweak.
                    ArrayList subscriptions = SimInfo.subscriptions(this);
                    int size = subscriptions.size();
                    int i = 0;
                    while (i < size) {
                        Object item = subscriptions.get(i);
                        i++;
                        Triple subscription = (Triple) item;
                        int id = ((Number) subscription.getFirst()).intValue();
                        String code = (String) subscription.getSecond();
                        String name = (String) subscription.getThird();
                        if (id != defaultSubscription) {
                            String simCountry = SimInfo.countryFor(code);
                            String otherBrand = normalizeCarrier(name);
                            if (otherBrand.length() > 0 && this.findTweakIndex(otherBrand, simCountry) >= 0) {
                                this.runOnUiThread(new EventRunnable(this, 5, "Switch data SIM"));
                                return;
                            }
                        }
                    }
                    this.runOnUiThread(new EventRunnable(this, 5, "SIMs not supported. Get a Jawwy or Mobily SIM for free data."));
                }
            }
        }
    }

    public final String matchCarrierBrand(ConnectionConfig tweak) {
        List brands = brandsForMcc(SimInfo.dataOperator(this));
        if (!brands.isEmpty() && tweak != null) {
            String text = (tweak.name + " " + tweak.key).toLowerCase(Locale.US);
            Iterator iterator = brands.iterator();
            while (iterator.hasNext()) {
                String brand = (String) iterator.next();
                if (StringsKt.contains(text, brand, false)) {
                    return brand;
                }
            }
        }
        return null;
    }

    public final void markConnected() {
        this.setLockIcon("icon_lock_connected", false);
        LockResetTask reset = this.lockResetTask;
        this.lockView.removeCallbacks(reset);
        this.pendingSince = -1L;
        this.lockShownAt = SystemClock.elapsedRealtime();
        this.lastActivityAt = 0L;
        this.lockView.postDelayed(reset, this.lockDelayMs);
        try {
            SharedPreferences shared = this.getSharedPreferences("apex", 0);
            shared.edit().remove("ui_want_at").apply();
        } catch (Throwable ignored) {
        }
        VpnUtils.updateWidgets(this);
        VpnUtils.refreshLists(this, new ActivityEventHandler(2, this));
        int attempt = this.connectAttempts;
        ReachProbe probe = new ReachProbe(attempt, this);
        Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new EventRunnable(handler, 6, probe));
        thread.setDaemon(true);
        thread.setName("reach-probe");
        thread.start();
    }

    public final void rebuildServerFilter() {
        String filter = this.serverCountryFilter;
        if (filter == null) {
            filter = "all";
        }
        ArrayList visible = this.visibleServers;
        visible.clear();
        ArrayList servers = this.serverList;
        int size = servers.size();
        int i = 0;
        while (i < size) {
            Object item = servers.get(i);
            i++;
            ConnectionConfig server = (ConnectionConfig) item;
            String name = server.name.toLowerCase(Locale.ROOT);
            if (!StringsKt.contains(name, "node", false) && !StringsKt.contains(name, "random", false) && !matchesCountry(server, filter)) {
                continue;
            }
            visible.add(server);
        }
    }

    public final void refreshViews() {
        ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, this.pickTweakIndex());
        if (tweak != null) {
            bindServerRow(this.tweakView, tweak);
        }
        ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(this.serverList, this.pickServerIndex());
        if (server != null) {
            bindServerRow(this.serverView, server);
        }
    }

    public final void resetLockIcon() {
        this.lockView.removeCallbacks(this.lockResetTask);
        if (!this.decoyPending) {
            try {
                SharedPreferences shared = this.getSharedPreferences("apex", 0);
                shared.edit().remove("ui_want_at").apply();
            } catch (Throwable ignored) {
            }
            VpnUtils.updateWidgets(this);
        }
        if (this.connecting) {
            return;
        }
        this.setLockIcon("icon_lock_connecting".equals(this.lockIconName) ? "icon_lock_reopen" : "icon_lock_open", false);
    }

    public final void restartTunnel() {
        if (!this.vpnHelper.isVpnActive()) {
            return;
        }
        this.stopRequested = false;
        this.clearConnecting();
        this.vpnHelper.stopTunnels();
        this.lockView.postDelayed(new MainActivityTask(7, this), 600L);
    }

    @Override
    public final void onByteTransferred(long read, long write) {
    }

    public final void saveServerIndex(int index, boolean manual) {
        ConnectionConfig server = (ConnectionConfig) CollectionsKt.getOrNull(this.serverList, index);
        if (server == null) {
            return;
        }
        SharedPreferences.Editor editor = this.getPrefs().edit().putInt("server_index", index).putString("server_name", server.name);
        if (manual) {
            editor.putBoolean("server_manual", true);
        }
        editor.apply();
    }

    public final void saveTweakIndex(int index, boolean manual) {
        ConnectionConfig tweak = (ConnectionConfig) CollectionsKt.getOrNull(this.tweakList, index);
        if (tweak == null) {
            return;
        }
        SharedPreferences.Editor editor = this.getPrefs().edit().putInt("tweak_index", index).putString("tweak_name", tweak.name);
        if (manual) {
            SharedPreferences.Editor manualEditor = editor.putBoolean("tweak_manual", true);
            String brand = this.matchCarrierBrand(tweak);
            manualEditor.putString("tweak_carrier", brand == null ? normalizeCarrier(SimInfo.operatorName(this)) : brand);
        }
        editor.apply();
    }

    public final void setLockIcon(String name, boolean force) {
        if (force || !name.equals(this.lockIconName)) {
            this.lockIconName = name;
            int id = this.getResources().getIdentifier(name, "drawable", this.getPackageName());
            if (id != 0) {
                this.lockView.setImageResource(id);
                Drawable drawable = this.lockView.getDrawable();
                Animatable animatable = null;
                if (drawable instanceof Animatable) {
                    animatable = (Animatable) drawable;
                }
                if (animatable != null) {
                    animatable.start();
                }
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
