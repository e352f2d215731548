package com.pelrovik.vpn;

import static com.pelrovik.vpn.MainActivityTest.sim;
import static com.pelrovik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import app.servers.ConnectionConfig;

import com.pelrovik.boltnetvpn.CIDRUtil;
import com.pelrovik.boltnetvpn.IPV4Address;
import com.pelrovik.boltnetvpn.UDPTunnel;
import com.pelrovik.boltnetvpn.UDPTunnelStatus;
import com.pelrovik.boltnetvpn.V2RayTunnel;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SideTunnelTest extends TestSupport {
    private MainActivity main;

    @Before
    public void signedInWithConsent() throws Exception {
        TestSupport.signedInWithLists();
        TestSupport.useNativeStandIns();
        TestSupport.bindEngine();
        // A null prepare result makes VpnService.prepare report consent as held, so a tap on the
        // lock connects without a consent screen; the slow DNS test replaces it with an Intent.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopEverything() {
        // main is still null when a test never builds the activity, as in the route test.
        if (main != null) main.vpnHelper.stopTunnels();
    }

    /** Opens the main screen on the carrier's SIM, checks its tweak was picked and taps the lock. */
    private void connect(String carrier, String tweak) throws Exception {
        // The SIM is set before the activity is built, so pickTweakIndex can choose by it; the
        // assert then checks which tweak was chosen.
        sim("42009", carrier, "sa");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(tweak, ((ConnectionConfig) main.tweakList.get(main.pickTweakIndex())).name);
        main.lockView.performClick();
        waitFor(() -> "icon_lock_connected".equals(main.lockIconName));
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void stopAndCheckClosed(int port) throws Exception {
        main.lockView.performClick();
        waitFor(() -> !listening(port));
        // Either of two icon names is accepted as closed.
        waitFor(() -> main.lockIconName.equals("icon_lock_open") || main.lockIconName.equals("icon_lock_reopen"));
    }

    @Test
    public void udpModeRunsHysteriaAndComesUpOnItsConnectedLine() throws Exception {
        connect("Jawwy", "Jawwy UDP");
        assertTrue(listening(11011));
        stopAndCheckClosed(11011);
        // the tunnel's auth failure fails the connect on the main screen
        main.onStateChanged(UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED);
        ShadowLooper.idleMainLooper();
        assertEquals("icon_lock_fail", main.lockIconName);
    }

    @Test
    public void v2rayModeRunsXrayWithTheTweaksVlessSettings() throws Exception {
        connect("Zain", "Zain V2Ray");
        assertTrue(listening(10808));
        stopAndCheckClosed(10808);
        // a stop right after a start stops it
        V2RayTunnel v2ray = main.vpnHelper.v2rayTunnel;
        v2ray.start();
        v2ray.abort();
        // The one-second pause leaves time for a start that the abort failed to stop to bind
        // 10808, so the check below would catch it.
        Thread.sleep(1000);
        assertFalse(listening(10808));
    }

    @Test
    public void slowDnsModeStartsDnsttThenOpenVpnThroughItsLocalPortOnceConsentIsGiven() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent(VpnService.SERVICE_INTERFACE));
        sim("42009", "Lebara", "sa");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.lockView.performClick();
        // With consent pending, the tap starts the consent activity for a result, and answering
        // RESULT_OK is what lets the connect go on.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        waitFor(() -> "icon_lock_connected".equals(main.lockIconName));
        assertTrue(TestSupport.engine.is_active());
        stopAndCheckClosed(1195);
    }

    @Test
    public void routesCoverEverythingButTheExcludedRanges() throws Exception {
        assertEquals(Arrays.asList("10.0.0.0/8"), CIDRUtil.range2cidrlist("10.0.0.0", "10.255.255.255"));
        assertEquals(Arrays.asList("1.0.0.255/32", "1.0.1.0/24", "1.0.2.0/31"), CIDRUtil.range2cidrlist("1.0.0.255", "1.0.2.1"));
        IPV4Address net = new IPV4Address("172.16.0.0").setSubnetMask(12);
        assertEquals("172.31.255.255", net.getHighestAddress().toString());
        assertEquals("172.32.0.0", net.getHighestAddress().next().toString());
        assertEquals(null, new IPV4Address(3232235777L).getHighestAddress());
        assertEquals("192.168.1.1", new IPV4Address(3232235777L).toString());

        // A Builder made from a service that Robolectric set up gets ShadowVpnBuilder as its
        // shadow, which Shadow.extract returns so that its recorded routes can be read.
        VpnService.Builder builder = Robolectric.setupService(net.openvpn.openvpn.OpenVPNService.class).new Builder();
        UDPTunnel.excludePrivateRoutes(builder);
        List<String> added = ((ShadowVpnBuilder) Shadow.extract(builder)).routes;
        assertEquals("1.0.0.0/8", added.get(0));
        assertTrue(added.contains("8.0.0.0/7"));
        assertFalse(added.toString().contains("10.0.0.0") || added.toString().contains("192.168.0.0/16"));
        assertEquals("208.0.0.0/4", added.get(added.size() - 1));
    }
}
