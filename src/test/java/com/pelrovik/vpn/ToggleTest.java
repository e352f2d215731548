/*
 * Tests the ways of toggling the VPN that work without the main screen: the quick-settings tile,
 * ToggleActivity for the TOGGLE action, VpnTunnelService with its start and stop actions, and the
 * home-screen widget. Before each test the user is signed in with cached lists, the "Direct" tweak
 * at index 0 is saved and the engine is bound. Services are built with an action intent and run
 * through onStartCommand. waitFor then hands each OpenVPNService start to the engine and keeps the
 * last CONNECT intent. The tests check stopSelf, engine state, stored wishes and the actions of
 * started services.
 */
package com.pelrovik.vpn;

import static com.pelrovik.vpn.MainActivityTest.named;
import static com.pelrovik.vpn.TestSupport.prefs;
import static com.pelrovik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import app.servers.DecoyPool;
import app.servers.VpnUtils;

import com.pelrovik.boltnetvpn.Encryption;

import java.util.concurrent.TimeUnit;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ToggleTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithTheDirectTweak() throws Exception {
        TestSupport.signedInWithLists();
        TestSupport.useNativeStandIns();
        // The index and the name are always saved together; later tests replace both at once to
        // pick another tweak.
        prefs().edit().putInt("tweak_index", 0).putString("tweak_name", "Direct").commit();
        TestSupport.bindEngine();
    }

    private VpnTunnelService startTunnelService(String action) {
        // onStartCommand runs synchronously here, so a service that gives up at once is already
        // stopped by itself when this returns.
        return Robolectric.buildService(VpnTunnelService.class, new Intent(app, VpnTunnelService.class).setAction(action))
                .create().startCommand(0, 1).get();
    }

    private Tile tile(ApexTile service) {
        return service.getQsTile();
    }

    @Test
    public void tilePaintsTheWantedStateAndATapWithConsentStartsTheService() {
        ApexTile tileService = Robolectric.buildService(ApexTile.class).create().get();
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile(tileService).getState());
        assertEquals("Apex VPN", tile(tileService).getLabel());

        // This tap comes before consent is set to granted: the tile stays off and no service is
        // started.
        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile(tileService).getState());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // With consent granted, a tap lights the tile, stores ui_want as true and starts
        // VpnTunnelService with TUNNEL_START.
        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile(tileService).getState());
        assertTrue(prefs().getBoolean("ui_want", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VpnTunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.pelrovik.vpn.TUNNEL_START", started.getAction());
        // Repainting keeps the tile active even though nothing has connected, matching the stored
        // wish.
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile(tileService).getState());

        // a tap on the lit tile, while the tunnel is still coming up, turns it off
        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile(tileService).getState());
        assertEquals("com.pelrovik.vpn.TUNNEL_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void toggleActivityStartsTheServiceForTheWantedStateAndFinishes() {
        // With ui_want false the activity starts TUNNEL_STOP, the action for the stored state, and
        // it is already finishing once setup returns.
        prefs().edit().putBoolean("ui_want", false).commit();
        Intent toggle = new Intent("com.pelrovik.vpn.TOGGLE").setPackage(app.getPackageName());
        // Checks that the manifest resolves the TOGGLE action in this package to ToggleActivity.
        assertEquals(ToggleActivity.class.getName(), app.getPackageManager().queryIntentActivities(toggle, 0).get(0).activityInfo.name);
        ToggleActivity activity = Robolectric.buildActivity(ToggleActivity.class, toggle).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("com.pelrovik.vpn.TUNNEL_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tunnelStartConnectsWithTheSavedAccountThenStops() throws Exception {
        VpnTunnelService service = startTunnelService("com.pelrovik.vpn.TUNNEL_START");
        // While polling, waitFor hands the service's OpenVPNService start to the engine and
        // records it as lastConnect.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(TestSupport.engine.is_active());
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("alice", TestSupport.lastConnect.getStringExtra("net.openvpn.openvpn.USERNAME"));
        // The password is the MD5 of the saved pass, then a colon, then ANDROID_ID, or an empty
        // string when that is null; so with "secret1" it is md5("secret1") + ":" followed by the
        // ID.
        assertEquals(Encryption.md5("secret1") + ":" + (deviceId == null ? "" : deviceId),
                TestSupport.lastConnect.getStringExtra("net.openvpn.openvpn.PASSWORD"));
    }

    @Test
    public void tunnelStartAddsTheTweaksProxyHostAndGivesUpAfterFortySeconds() {
        prefs().edit().putInt("tweak_index", 2).putString("tweak_name", "STC Social").commit();
        VpnTunnelService service = startTunnelService("com.pelrovik.vpn.TUNNEL_START");
        // After the start, DecoyPool counts the tweak's proxy host edge.proxy.example twice.
        assertEquals(2, DecoyPool.edgeCount("edge.proxy.example"));
        // idleMainLooper never calls deliverStarts, so the engine never gets the CONNECT. At 39 s
        // the service is still waiting, and at 41 s it has given up, which puts the cutoff between
        // the two.
        ShadowLooper.idleMainLooper(39, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void slowDnsTweakConnectsOpenVpnOnceDnsttListens() throws Exception {
        prefs().edit().putInt("tweak_index", 6).putString("tweak_name", "Lebara DNS").commit();
        VpnTunnelService service = startTunnelService("com.pelrovik.vpn.TUNNEL_START");
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(TestSupport.engine.is_active());
        TestSupport.engine.slowDnsTunnel.stop();
    }

    @Test
    public void tunnelStopDisconnectsAndStopsOnceTheEngineReportsIt() throws Exception {
        // The lambda builds a new TUNNEL_START service on every poll, so waitFor repeats the start
        // until one instance stops itself.
        waitFor(() -> shadowOf(startTunnelService("com.pelrovik.vpn.TUNNEL_START")).isStoppedBySelf());
        VpnTunnelService stop = startTunnelService("com.pelrovik.vpn.TUNNEL_STOP");
        waitFor(() -> shadowOf(stop).isStoppedBySelf());
        assertFalse(TestSupport.engine.is_active());
        // Both the engine's own state and the static ACTIVE flag must read off.
        assertFalse(OpenVPNService.ACTIVE);
    }

    @Test
    public void tunnelStartStopsAtOnceWithoutAccountListsOrAnEnabledTweak() {
        // Three cases in turn: only a disabled tweak, no tweak list at all, and no saved pass.
        // Each one stops during startCommand itself, with no waiting.
        prefs().edit().putString("tweaks_json", "[{\"name\":\"Old\",\"enabled\":false}]").commit();
        assertTrue(shadowOf(startTunnelService("com.pelrovik.vpn.TUNNEL_START")).isStoppedBySelf());
        prefs().edit().remove("tweaks_json").commit();
        assertTrue(shadowOf(startTunnelService("com.pelrovik.vpn.TUNNEL_START")).isStoppedBySelf());
        prefs().edit().remove("pass").commit();
        assertTrue(shadowOf(startTunnelService("com.pelrovik.vpn.TUNNEL_START")).isStoppedBySelf());
        // bindEngine cleared lastConnect in setup, so it stays null unless a CONNECT was
        // delivered.
        assertNull(TestSupport.lastConnect);
    }

    @Test
    public void widgetShowsTheStateAndATapTogglesThroughTheService() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ApexWidget.class, R.layout.widget_apex);
        View view = widgets.getViewFor(id);
        // A freshly created widget shows the off label before any start.
        assertEquals("VPN off", ((TextView) view.findViewById(R.id.widget_label)).getText().toString());
        view.findViewById(R.id.widget_icon).performClick();
        // Tapping the icon sends TUNNEL_START rather than changing the label at once.
        assertEquals("com.pelrovik.vpn.TUNNEL_START", shadowOf(app).getNextStartedService().getAction());

        waitFor(() -> shadowOf(startTunnelService("com.pelrovik.vpn.TUNNEL_START")).isStoppedBySelf());
        // The update broadcast names this widget's id so that ApexWidget redraws it;
        // idleMainLooper delivers it, and the view is fetched again to read the new label.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, ApexWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        view = widgets.getViewFor(id);
        assertEquals("VPN on", ((TextView) view.findViewById(R.id.widget_label)).getText().toString());
        assertTrue(VpnUtils.isVpnWanted(app));
    }
}
