package com.pelrovik.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import apiserver.ApiServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Base of the tests: the API stand-in runs for each test class and the engine ends after each test;
 * also the app's prefs, waiting on the main looper and QR images.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class TestSupport {
    static ApiServer server;
    static OpenVPNService engine;
    static Intent lastConnect;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(Paths.get("stubs/server/data"));
    }

    /** Points the app's nativeLibraryDir at the built stand-ins, as the run settings do. */
    static void useNativeStandIns() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apex", 0);
    }

    /** Signs alice in with the lists cached, as after a first sign-in and list download. */
    static void signedInWithLists() throws Exception {
        prefs().edit().putString("user", "alice").putString("pass", "secret1").putString("last_user", "alice")
                .putString("expiry", "2099-12-31")
                .putString("tweaks_json", new String(Files.readAllBytes(Paths.get("stubs/server/data/tweaks.json"))))
                .putString("servers_json", new String(Files.readAllBytes(Paths.get("stubs/server/data/servers.json"))))
                .commit();
    }

    /** Runs OpenVPNService as Android would for the app: binds it, and waitFor hands it what the app starts. */
    static OpenVPNService bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        engine = Robolectric.setupService(OpenVPNService.class);
        lastConnect = null;
        Intent bind = new Intent(app, OpenVPNService.class).setAction("net.openvpn.openvpn.BIND");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), engine.onBind(bind));
        return engine;
    }

    /** Ends the engine and its connection, as when the app's process ends. */
    @After
    public void stopEngine() {
        if (engine != null) engine.onDestroy();
        engine = null;
    }

    /** Hands each service start the app made to the engine. */
    static void deliverStarts() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (engine != null && OpenVPNService.class.getName().equals(started.getComponent().getClassName())) {
                if ("net.openvpn.openvpn.CONNECT".equals(started.getAction())) lastConnect = started;
                engine.onStartCommand(started, 0, 1);
            }
        }
    }

    /** Runs the main looper (and the engine's starts) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /** The first view of the type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
