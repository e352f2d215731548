package com.pelrovik.vpn;

import static com.pelrovik.vpn.MainActivityTest.named;
import static com.pelrovik.vpn.MainActivityTest.row;
import static com.pelrovik.vpn.MainActivityTest.sim;
import static com.pelrovik.vpn.TestSupport.prefs;
import static com.pelrovik.vpn.TestSupport.server;
import static com.pelrovik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.dispatch.EventRunnable;
import app.probe.ReachProbe;
import app.servers.ConnectionConfig;
import app.servers.ConnectionCounter;
import app.servers.DecoyPool;
import app.servers.Result;
import app.servers.TunnelProfileBuilder;

import com.pelrovik.boltnetvpn.BugServer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends TestSupport {

    @Before
    public void signedIn() throws Exception {
        TestSupport.signedInWithLists();
        TestSupport.bindEngine();
        // DecoyPool.rolls is static, so it is cleared here or rolls from an earlier test would
        // carry into decoyRolls checks.
        DecoyPool.rolls.clear();
        // Report and received lists start empty, so size() == 1 checks count only this test's
        // requests.
        server.clear();
    }

    /** Opens the main screen with the SIM's tweak picked and the servers measured. */
    private static MainActivity open(String operator, String carrier) throws Exception {
        sim(operator, carrier, "sa");
        // The counter is static and the wait below compares it to exactly 3, so it must be zeroed
        // before the activity is built.
        ConnectionCounter.count = 0L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the server probes of onCreate, onResume and the lists downloaded on opening have all picked
        waitFor(() -> ConnectionCounter.count == 3
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "server-probe".equals(t.getName())));
        // One more idle runs whatever the finished probe threads posted to the main looper after
        // the wait saw them end.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static int serverPort(MainActivity main) {
        // Port of the server the screen currently picks, where a non-proxied tweak's tunnel sends
        // its first bytes.
        return ((ConnectionConfig) main.serverList.get(main.pickServerIndex())).config.optInt("server_port");
    }

    /** What the tunnel sent first to the port, skipping the server probe's empty connections. */
    private static String sent(int port) throws Exception {
        // The tunnel writes on its own thread, so this waits for a non-empty record; empty ones
        // are probe connections that opened and closed without data.
        waitFor(() -> server.received(port).stream().anyMatch(first -> !first.isEmpty()));
        return server.received(port).stream().filter(first -> !first.isEmpty()).findFirst().get();
    }

    private static void connectWithConsent(MainActivity main) throws Exception {
        main.lockView.performClick();
        // Tapping the lock starts the consent activity for a result; answering RESULT_OK lets the
        // connect continue to the engine.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        waitFor(() -> "icon_lock_connected".equals(main.lockIconName));
    }

    @Test
    public void lockConnectsThroughOpenVpnReportsAndDisconnects() throws Exception {
        MainActivity main = open("42001", "STC");
        // Direct is picked so the tunnel goes straight to the server, with no proxy or SNI step in
        // the way.
        main.saveTweakIndex(main.tweakList.indexOf(named(main.tweakList, "Direct")), true);
        connectWithConsent(main);
        assertTrue(main.vpnHelper.isVpnActive());
        waitFor(() -> server.reports("/api/conn-report").size() == 1 && server.reports("/api/server-report").size() == 1);
        JSONObject report = new JSONObject(server.reports("/api/conn-report").get(0));
        assertEquals("alice", report.getString("user"));
        assertTrue(report.getBoolean("ok"));
        assertEquals("Direct", report.getString("tweak"));
        JSONObject serverReport = new JSONObject(server.reports("/api/server-report").get(0));
        // The server report names the host of the server picked for this connect.
        assertEquals(((ConnectionConfig) main.serverList.get(main.pickServerIndex())).config.getString("server_host"),
                serverReport.getString("host"));

        // the screen opened again while connected keeps the tweak picked by hand
        assertEquals("Direct", row(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.tweak));

        // a tap on the lock's word reaches the lock
        TextView word = main.findViewById(R.id.lock_label);
        assertEquals("VPN", word.getText().toString());
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // Centre of the label in window coordinates, e.g. at = (100, 200), width 60 and height 20
        // give x = 130 and y = 210.
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        // Dispatching to the decor view goes through the view tree's hit testing, unlike
        // performClick on the lock.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> !TestSupport.engine.is_active() && !main.lockIconName.equals("icon_lock_connected"));
        assertEquals("icon_lock_open", main.lockIconName);

        // the reach probe failing after the stop picks no other tweak
        TestSupport.stopServer();
        try {
            new EventRunnable(new Handler(Looper.getMainLooper()), 6, new ReachProbe(main.connectAttempts, main)).run();
            ShadowLooper.idleMainLooper();
        } finally {
            TestSupport.startServer();
        }
        assertEquals("Direct", row(main, R.id.tweak));
    }

    @Test
    public void proxiedTweakSendsItsPayloadThroughTheProxyEdge() throws Exception {
        MainActivity main = open("42001", "STC");
        // With operator 42001 and carrier STC the screen picks the STC Social tweak by itself.
        assertEquals("STC Social", ((ConnectionConfig) main.tweakList.get(main.pickTweakIndex())).name);
        connectWithConsent(main);
        ConnectionConfig picked = (ConnectionConfig) main.serverList.get(main.pickServerIndex());
        String target = picked.config.getString("server_host") + ":" + picked.config.getInt("server_port");
        // Port 8080 receives a CONNECT to the picked host:port, with the tweak's host in both Host
        // and X-Online-Host.
        assertEquals("CONNECT " + target + " HTTP/1.1\r\nHost: social.stc.example\r\nX-Online-Host: social.stc.example\r\n\r\n",
                sent(8080));
    }

    @Test
    public void customSniTweakOpensTlsWithThatName() throws Exception {
        MainActivity main = open("42003", "Mobily");
        assertEquals("Mobily SNI", ((ConnectionConfig) main.tweakList.get(main.pickTweakIndex())).name);
        connectWithConsent(main);
        // The server's port records the TLS name m.mobily.example followed by the tweak's GET
        // request.
        assertEquals("TLS m.mobily.example GET / HTTP/1.1\r\nHost: m.mobily.example\r\n\r\n", sent(serverPort(main)));
    }

    @Test
    public void connectFailsWithoutSignInListsOrConsentAndTheFailIconClears() throws Exception {
        // A null prepare result means no consent activity is needed, so the click goes straight
        // on.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = open("42001", "STC");
        // Without a password the click fails at once, before any consent or engine start.
        prefs().edit().remove("pass").commit();
        main.lockView.performClick();
        assertEquals("icon_lock_fail", main.lockIconName);
        // Within three seconds of looper time the fail icon is replaced.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse("icon_lock_fail".equals(main.lockIconName));

        prefs().edit().putString("pass", "secret1").commit();
        // With the password back but no servers the connect still fails.
        main.serverList.clear();
        main.lockView.performClick();
        assertEquals("icon_lock_fail", main.lockIconName);
    }

    @Test
    public void refusedConsentFailsTheConnect() throws Exception {
        MainActivity main = open("42001", "STC");
        main.lockView.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("icon_lock_fail", main.lockIconName);
        // A refused consent never reaches the engine.
        assertFalse(TestSupport.engine.is_active());
    }

    @Test
    public void connectThatNeverAnswersTimesOut() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = open("42001", "STC");
        // No starts are handed to the engine here, so it never answers the connect.
        main.lockView.performClick();
        assertEquals("icon_lock_connecting", main.lockIconName);
        // Forty-six seconds of looper time pass the connect timeout and the lock shows failure.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        assertEquals("icon_lock_fail", main.lockIconName);
    }

    private static Intent nextEngineIntent() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // BIND starts are skipped so the assertions below see only connect and disconnect
        // requests.
        return "net.openvpn.openvpn.BIND".equals(next.getAction()) ? nextEngineIntent() : next;
    }

    @Test
    public void stalledConnectIsStartedAgainAndTheLockFollowsTheEngine() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = open("42001", "STC");
        main.lockView.performClick();
        Intent first = nextEngineIntent();
        assertEquals("net.openvpn.openvpn.CONNECT", first.getAction());
        // After twenty-nine seconds without an answer the screen sends DISCONNECT and then a fresh
        // CONNECT.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals("net.openvpn.openvpn.DISCONNECT", nextEngineIntent().getAction());
        assertEquals("net.openvpn.openvpn.CONNECT", nextEngineIntent().getAction());

        // the engine connects behind the screen's back: within two seconds the lock shows it
        main.lockView.performClick();
        TestSupport.deliverStarts();
        // Replaying the first CONNECT makes the engine active even though the screen has already
        // moved past that attempt.
        TestSupport.engine.onStartCommand(first, 0, 1);
        waitFor(TestSupport.engine::is_active);
        // Two seconds of looper time is the bound within which the lock must follow the engine's
        // state.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("icon_lock_connected", main.lockIconName);
    }

    @Test
    public void unansweredReachProbeRollsTheProxyEdgeThenFailsOverBrandThenServer() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = open("42001", "STC");
        connectWithConsent(main);
        waitFor(() -> server.reports("/api/conn-report").size() == 1);
        TestSupport.stopServer();
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // A probe for the previous attempt is stale, so it rolls nothing.
            new EventRunnable(handler, 6, new ReachProbe(main.connectAttempts - 1, main)).run();
            ShadowLooper.idleMainLooper();
            assertEquals(0, main.decoyRolls);
            new EventRunnable(handler, 6, new ReachProbe(main.connectAttempts, main)).run();
            ShadowLooper.idleMainLooper();
            assertEquals(1, main.decoyRolls);
            // The probe of the current attempt rolls the proxy edge once, moving
            // edge.proxy.example to its next address.
            assertEquals("127.0.0.2", DecoyPool.currentEdge("edge.proxy.example"));
        } finally {
            TestSupport.startServer();
        }
        // the second roll wraps to the first edge: the brand fails over from stc to jawwy
        assertFalse(main.tryDecoyRoll());
        assertTrue(main.failoverBrand());
        assertEquals("Jawwy UDP", ((ConnectionConfig) main.tweakList.get(main.pickTweakIndex())).name);
        // Jawwy has no further brand to fail over to.
        assertFalse(main.failoverBrand());
    }

    @Test
    public void serverFailoverTakesMeasuredServersFirstThenListOrderWithinItsBudget() throws Exception {
        MainActivity main = open("42001", "STC");
        main.saveServerIndex(1, false);
        main.measuredServers = Arrays.asList(new Result(1, "Saudi 1", "sa1.vpn.example", 3),
                new Result(3, "Germany 1", "de1.vpn.example", 5), new Result(0, "Random", "", -1));
        // From server 1 the measured servers come first in their given order: 3, then 0.
        main.failoverServer();
        assertEquals(3, main.pickServerIndex());
        main.failoverServer();
        assertEquals(0, main.pickServerIndex());
        main.failoverServer();
        // With the measured ones used, server 2 comes next in list order.
        assertEquals(2, main.pickServerIndex());
        main.failoverServer();
        // No untried server remains, so the pick stays 2 and failoverCount stays at 3 after four
        // calls.
        assertEquals(2, main.pickServerIndex());
        assertEquals(3, main.failoverCount);
        main.failoverCount = main.maxFailovers;
        main.saveServerIndex(1, false);
        main.triedServers.clear();
        // With the budget spent, failover keeps the current server even though triedServers is
        // empty.
        main.failoverServer();
        assertEquals(1, main.pickServerIndex());
    }

    @Test
    public void profileGoesToTheServerOrThroughTheBugServerOrToSlowDns() throws Exception {
        MainActivity main = open("42001", "STC");
        BugServer bug = new BugServer();
        main.saveServerIndex(1, true);
        main.saveTweakIndex(main.tweakList.indexOf(named(main.tweakList, "Direct")), true);
        String plain = TunnelProfileBuilder.buildProfile(main, main.tweakList, main.serverList, bug);
        // Direct gives a plain remote line with the server's host and port and no http-proxy.
        assertTrue(plain.contains("remote sa1.vpn.example 7001\n"));
        assertFalse(plain.contains("http-proxy"));

        main.saveTweakIndex(main.tweakList.indexOf(named(main.tweakList, "STC Social")), true);
        String proxied = TunnelProfileBuilder.buildProfile(main, main.tweakList, main.serverList, bug);
        // A proxied tweak keeps the real remote but adds an http-proxy line pointing at the local
        // BugServer's port.
        assertTrue(proxied.contains("remote sa1.vpn.example 7001\nhttp-proxy 127.0.0.1 " + bug.getPort() + "\n"));
        bug.stop();

        main.saveTweakIndex(main.tweakList.indexOf(named(main.tweakList, "Lebara DNS")), true);
        // The Lebara DNS tweak replaces the remote with a local endpoint on 127.0.0.1.
        assertTrue(TunnelProfileBuilder.buildProfile(main, main.tweakList, main.serverList, bug).contains("remote 127.0.0.1 1195\n"));

        main.saveServerIndex(0, true);
        main.saveTweakIndex(main.tweakList.indexOf(named(main.tweakList, "Direct")), true);
        String random = TunnelProfileBuilder.buildProfile(main, main.tweakList, main.serverList, bug);
        // Server index 0 resolves to one of the three listed servers at build time, so the test
        // accepts any of them.
        assertTrue(random, random.matches("(?s).*remote (sa1|sa2|de1)\\.vpn\\.example 700[123]\n.*"));
    }
}
