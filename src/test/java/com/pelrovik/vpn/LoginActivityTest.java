/*
 * Robolectric tests drive LoginActivity through its screen and its intents: typed credentials,
 * deep links, QR codes read from picked images or by ScanActivity's camera view, the privacy
 * screen and the saved-user shortcut. Each successful path ends in assertSignedInAsAlice, which
 * waits for the activity to finish, then checks the stored credentials and that MainActivity was
 * started next. Server replies come from the server that TestSupport starts and stops.
 * noAnswerShowsAMessage therefore restarts it in a finally block, so later tests still have a
 * server. Shared preferences are read through TestSupport.prefs to check what each path stored or
 * left untouched.
 */
package com.pelrovik.vpn;

import static com.pelrovik.vpn.TestSupport.find;
import static com.pelrovik.vpn.TestSupport.prefs;
import static com.pelrovik.vpn.TestSupport.qr;
import static com.pelrovik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest extends TestSupport {

    /**
     * setup() runs create, start and resume, so the views exist and any launch-time redirect has
     * already happened when this returns.
     */
    private static LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The click is the only trigger. Callers then wait for the outcome with waitFor, because these
     * tests see the sign-in result asynchronously.
     */
    private static void signIn(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(pass);
        login.findViewById(R.id.login).performClick();
    }

    private static void assertSignedInAsAlice(LoginActivity login) throws Exception {
        // Waiting on isFinishing comes first, so the stored values and the next started activity
        // are checked only after the login flow has closed the screen.
        waitFor(login::isFinishing);
        assertEquals("alice", prefs().getString("user", null));
        assertEquals("secret1", prefs().getString("pass", null));
        // getNextStartedActivity takes the recorded intent off Robolectric's queue, so each call
        // sees a different start.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks an entry of the scan button's dialog: 0 camera, 1 screenshot. */
    private static void chooseScan(LoginActivity login, int item) {
        login.findViewById(R.id.scan).performClick();
        // The dialog's ListView is found in its decor view and clicked with position and id both
        // equal to item, with no row view passed.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, item, item);
    }

    @Test
    public void launcherFromManifestShowsTheLoginScreen() {
        // The package manager is asked for this package's launcher entry, so the manifest, not the
        // test, decides which activity opens first.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pelrovik.vpn");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
        LoginActivity login = open();
        for (int id : new int[]{R.id.usernameInput, R.id.passwordInput, R.id.login, R.id.privacy, R.id.scan}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The message view starts gone and only appears once a sign-in attempt reports something.
        assertEquals(View.GONE, login.findViewById(R.id.msg).getVisibility());
    }

    @Test
    public void signsInWithUsernameAndPassword() throws Exception {
        LoginActivity login = open();
        // The username is padded with spaces, yet the stored user has none, so the input is
        // trimmed before it is sent or saved.
        signIn(login, " alice ", "secret1");
        // This is checked right after the click and before any waiting: the button stays disabled
        // while the request is out.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        assertSignedInAsAlice(login);
        // Besides user and pass, a successful sign-in also records last_user and the expiry
        // returned for the account.
        assertEquals("alice", prefs().getString("last_user", null));
        assertEquals("2099-12-31", prefs().getString("expiry", null));
    }

    @Test
    public void refusedSignInShowsTheMessageWhichFadesAndTheButtonWorksAgain() throws Exception {
        LoginActivity login = open();
        TextView msg = login.findViewById(R.id.msg);
        signIn(login, "alice", "wrong");
        waitFor(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals("Wrong username or password.", msg.getText().toString());
        assertTrue(login.findViewById(R.id.login).isEnabled());
        // Advancing the main looper by five seconds lets the message's timed hide run, and the
        // test expects the message gone by then.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, msg.getVisibility());

        // The second attempt gets the expired-account message instead: no user is stored and the
        // activity does not finish.
        signIn(login, "bob", "hunter2");
        waitFor(() -> msg.getVisibility() == View.VISIBLE);
        assertEquals("Your account expired on 2020-01-01.", msg.getText().toString());
        assertNull(prefs().getString("user", null));
        assertFalse(login.isFinishing());
    }

    @Test
    public void noAnswerShowsAMessage() throws Exception {
        // With the server stopped the request gets no reply, which the activity must turn into the
        // connection message while re-enabling the button.
        TestSupport.stopServer();
        try {
            LoginActivity login = open();
            TextView msg = login.findViewById(R.id.msg);
            signIn(login, "alice", "secret1");
            waitFor(() -> msg.getVisibility() == View.VISIBLE);
            assertEquals("No answer from the server. Check your connection.", msg.getText().toString());
            assertTrue(login.findViewById(R.id.login).isEnabled());
        } finally {
            // Restarting in finally keeps the shared server up for the tests that follow, even
            // when an assertion above fails.
            TestSupport.startServer();
        }
    }

    @Test
    public void emptyFieldsAskForBothAndSendNothing() {
        LoginActivity login = open();
        // An empty password is refused locally: a toast asks for both fields and the button is
        // never disabled, so no request went out.
        signIn(login, "alice", "");
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void deepLinkSignsInAtOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("apexvpn://login?u=alice&p=secret1"));
        // The manifest must route this view intent to LoginActivity. Its query carries the user as
        // u and the password as p.
        assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0).get(0).activityInfo.name);
        // Launching with the link signs in during setup, with no typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertSignedInAsAlice(login);

        // a link whose login fails leaves a working login screen
        prefs().edit().clear().commit();
        // Clearing preferences first keeps the earlier sign-in from triggering the saved-user
        // shortcut on this launch.
        login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("apexvpn://login?u=alice&p=wrong"))).setup().get();
        TextView msg = login.findViewById(R.id.msg);
        waitFor(() -> msg.getVisibility() == View.VISIBLE);
        // After a failed link, the manual path must still work on the same activity.
        signIn(login, "alice", "secret1");
        assertSignedInAsAlice(login);
    }

    @Test
    public void qrCodeFromAScreenshotSignsIn() throws Exception {
        LoginActivity login = open();
        chooseScan(login, 1);
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        // Choosing the screenshot entry starts the system image picker for a result.
        assertEquals(android.provider.MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());

        // A readable QR code without login data and a blank bitmap both end in the same not-found
        // toast. receiveResult feeds each image back through the same picker request.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image(qr("just a code"))));
        assertEquals("No Lumen login code found in that image.", ShadowToast.getTextOfLatestToast());
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(image(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))));
        assertEquals("No Lumen login code found in that image.", ShadowToast.getTextOfLatestToast());

        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(image(qr("apexvpn://login?u=alice&p=secret1"))));
        // Only a code that holds a login link completes the sign-in.
        assertSignedInAsAlice(login);
    }

    /**
     * The bitmap is written as a PNG to a temp file and returned as a file URI, so the activity
     * decodes it from a real file as it would a picked image.
     */
    private static Uri image(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("screenshot", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void cameraScanAsksForTheCameraThenSignsIn() throws Exception {
        LoginActivity login = open();
        chooseScan(login, 0);
        // The camera entry first asks for the camera permission instead of opening the scanner.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. A denial shows a toast and starts nothing.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals("Camera access is needed to scan a login code.", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This discards whatever start is queued, so the next call reads the start caused by the
        // granted result.
        shadowOf(login).getNextStartedActivityForResult();
        // 0 is PackageManager.PERMISSION_GRANTED, after which the activity opens ScanActivity for
        // a result.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // decodeFrame returns false for a blank frame and true once a QR code decodes. A decoded
        // frame finishes the scanner with its result set.
        assertFalse(scanner.scannerView.getBarcodeView().decodeFrame(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        // This code is JSON with u and p keys, a further format the login side accepts.
        assertTrue(scanner.scannerView.getBarcodeView().decodeFrame(qr("{\"u\":\"alice\",\"p\":\"secret1\"}")));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are handed back as the system would deliver them,
        // which completes the sign-in.
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertSignedInAsAlice(login);
    }

    @Test
    public void scannedCodeThatIsNoLoginIsRejectedAndCancelFinishes() throws Exception {
        // The permission is granted before opening, so choosing the camera goes straight to the
        // scanner with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = open();
        chooseScan(login, 0);
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // The scanner accepts any decoded text. Deciding that it is not a login happens in
        // LoginActivity when the result arrives.
        assertTrue(scanner.scannerView.getBarcodeView().decodeFrame(qr("hello world")));
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("That QR code is not a Lumen login.", ShadowToast.getTextOfLatestToast());

        // A fresh scanner built from the same intent shows that cancel finishes with
        // RESULT_CANCELED.
        ScanActivity cancelled = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void scannerWithoutCameraPermissionExplainsAndFinishes() {
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)).setup().get();
        // Launched on its own, the scanner requests the camera permission itself. Its request code
        // is reused to answer that request with a denial.
        int code = shadowOf(scanner).getLastRequestedPermission().requestCode;
        scanner.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first Button in the explaining dialog is clicked. The finish is checked only after
        // the main looper idles.
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void privacyButtonOpensThePrivacyText() {
        LoginActivity login = open();
        login.findViewById(R.id.privacy).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
        // The check only requires that the first TextView holds text longer than 50 characters.
        assertTrue(find(privacy.getWindow().getDecorView(), TextView.class).getText().length() > 50);
    }

    @Test
    public void savedUserSkipsLoginAndLastUserIsFilledAfterSigningOut() {
        // A stored user makes LoginActivity finish at once and start MainActivity. last_user on
        // its own only fills the username field.
        prefs().edit().putString("user", "alice").putString("last_user", "alice").commit();
        LoginActivity skipped = open();
        assertTrue(skipped.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // Removing user while keeping last_user matches what signing out leaves behind.
        prefs().edit().remove("user").commit();
        LoginActivity login = open();
        assertFalse(login.isFinishing());
        assertEquals("alice", ((EditText) login.findViewById(R.id.usernameInput)).getText().toString());
    }

    @Test
    public void parseCredentialsReadsLinksJsonAndPairsAndRejectsTheRest() {
        // Accepted formats: a URL with username and password parameters, with the outer spaces
        // trimmed and the percent escape decoded; JSON with long or short keys; and user:password
        // split at the first colon, so the password may itself contain colons.
        assertPair("alice", "s:1", LoginActivity.parseCredentials(" https://x.example/l?username=alice&password=s%3A1 "));
        assertPair("alice", "secret1", LoginActivity.parseCredentials("{\"username\":\"alice\",\"p\":\"secret1\"}"));
        assertPair("alice", "a:b", LoginActivity.parseCredentials("alice:a:b"));
        // Rejected inputs: a space after the colon, an empty user, a link with no password,
        // invalid JSON and text with no separator.
        assertNull(LoginActivity.parseCredentials("alice: secret1"));
        assertNull(LoginActivity.parseCredentials(":secret1"));
        assertNull(LoginActivity.parseCredentials("apexvpn://login?u=alice"));
        assertNull(LoginActivity.parseCredentials("{broken"));
        assertNull(LoginActivity.parseCredentials("1234567890"));
    }

    /**
     * The Kotlin Pair holds the user as first and the password as second.
     */
    private static void assertPair(String user, String pass, Pair pair) {
        assertNotNull(pair);
        assertEquals(user, pair.getFirst());
        assertEquals(pass, pair.getSecond());
    }
}
