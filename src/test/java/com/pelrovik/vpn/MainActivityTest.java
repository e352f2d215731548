/*
 * Robolectric tests cover MainActivity, the screen after sign-in: the account line, the version
 * and update link, the tweak and server pickers with their country filters, carrier-based tweak
 * choice from the SIM, the server probe and signing out. The @Before method stores a signed-in
 * account with lists through TestSupport, fakes a SIM and then binds the engine. Every test
 * therefore opens MainActivity in that state unless it first changes preferences or the SIM. Tests
 * read the activity's lists directly and work the dialogs through the picker and click helpers.
 */
package com.pelrovik.vpn;

import static com.pelrovik.vpn.TestSupport.prefs;
import static com.pelrovik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.servers.ConnectionConfig;
import app.servers.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Before
    public void signedInOnAnStcSim() throws Exception {
        // The order matters: the account and lists are stored and the SIM is faked before the
        // engine is bound, all before any test opens the activity.
        TestSupport.signedInWithLists();
        sim("42001", "STC", "sa");
        TestSupport.bindEngine();
    }

    /**
     * This sets the operator code, operator name and country ISO on the shadow TelephonyManager,
     * which the carrier matching in these tests depends on.
     */
    static void sim(String operator, String name, String country) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setSimOperatorName(name);
        shadowOf(telephony).setSimCountryIso(country);
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String row(MainActivity main, int row) {
        // Reads the name label inside the included row view that has the given id.
        return ((TextView) main.findViewById(row).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Finds an item by exact name or fails the test with that name, so a renamed list entry shows
     * up directly.
     */
    static ConnectionConfig named(List list, String name) {
        for (Object item : list) {
            if (((ConnectionConfig) item).name.equals(name)) return (ConnectionConfig) item;
        }
        throw new AssertionError(name);
    }

    /** Opens a picker and returns its list, with the rows laid out. */
    static ListView picker(MainActivity main, int row) {
        main.findViewById(row).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // populateItems lays out the rows, so getChildAt in click returns a real view.
        shadowOf(list).populateItems();
        return list;
    }

    static void click(ListView list, List visible, Object item) {
        // The position comes from the visible list, not the full one, because the dialog shows
        // only the filtered and expanded items.
        int at = visible.indexOf(item);
        list.performItemClick(list.getChildAt(at), at, at);
        // The rows are laid out again because a click can change which items are visible.
        shadowOf(list).populateItems();
    }

    @Test
    public void openingShowsAccountVersionAndThePickedRows() throws Exception {
        // With no stored expiry the value must come from the server, so the wait shows that it is
        // fetched on opening.
        prefs().edit().remove("expiry").commit();
        MainActivity main = open();
        assertEquals("alice", ((TextView) main.findViewById(R.id.account_user)).getText().toString());
        TextView expiry = main.findViewById(R.id.account_expiry);
        waitFor(() -> "2099-12-31".equals(expiry.getText().toString()));
        assertEquals(View.VISIBLE, expiry.getVisibility());
        assertEquals("STC Social", row(main, R.id.tweak));
        assertEquals("STC social bundle", ((TextView) main.findViewById(R.id.tweak).findViewById(R.id.description)).getText().toString());
        TextView version = main.findViewById(R.id.version);
        // The version line first shows the installed version and later gains the newer one.
        // Clicking it then opens the download.
        waitFor(() -> version.getText().toString().contains("2.11"));
        assertTrue(version.getText().toString().startsWith("Version 2.10"));
        version.performClick();
        Intent update = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(update.getAction())) update = shadowOf(main).getNextStartedActivity();
        assertEquals("https://app.example/av/apex-2.11.apk", update.getDataString());
    }

    @Test
    public void listsAreDownloadedOnOpenAndByTheUpdateButton() throws Exception {
        // Removing both stored lists forces a download on opening. The other operator code changes
        // which tweak is picked automatically.
        prefs().edit().remove("tweaks_json").remove("servers_json").commit();
        sim("42003", "Mobily", "sa");
        MainActivity main = open();
        // The expected sizes, 9 tweaks and 4 servers, are what the downloaded lists hold in this
        // setup.
        waitFor(() -> main.tweakList.size() == 9 && main.serverList.size() == 4);
        // the lists fetched on opening get the carrier's tweak and the server probe, as opening does
        assertEquals("Mobily SNI", row(main, R.id.tweak));
        waitFor(() -> main.measuredServers.size() == 4);

        // A one-item stored list reloaded by loadServerLists shows that the lists are read from
        // preferences. The update button then downloads the full list again.
        prefs().edit().putString("tweaks_json", "[{\"name\":\"Only\"}]").commit();
        main.loadServerLists();
        assertEquals(1, main.tweakList.size());
        main.findViewById(R.id.update).performClick();
        waitFor(() -> "Lists updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9, main.tweakList.size());
    }

    @Test
    public void tweakPickerOpensGroupsFiltersByCountryAndSavesThePick() throws Exception {
        MainActivity main = open();
        ListView list = picker(main, R.id.tweak);
        ConnectionConfig header = named(main.tweakList, "STC");
        ConnectionConfig member = named(main.tweakList, "STC Social");
        // Group members stay hidden until their header is clicked. Clicking the header toggles
        // them without closing the dialog.
        assertFalse(main.visibleTweaks.contains(member));
        click(list, main.visibleTweaks, header);
        assertTrue(main.visibleTweaks.contains(member));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(list, main.visibleTweaks, header);
        assertFalse(main.visibleTweaks.contains(member));

        Spinner country = ShadowDialog.getLatestDialog().findViewById(R.id.country);
        // A touch-up is dispatched on the spinner before the selection is made. indexOf gives 2,
        // matching the order all, SA, DE that getCodes returns.
        country.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        country.setSelection(Arrays.asList("all", "SA", "DE").indexOf("DE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Germany", country.getSelectedItem());
        // With DE chosen, the spinner shows the country name and only three tweak names remain, in
        // list order.
        assertEquals(Arrays.asList("Direct", "Vodafone", "Old tweak"), names(main.visibleTweaks));

        // Picking an item that is not a header closes the dialog, shows it in the row, and saves
        // its name with tweak_manual set.
        click(list, main.visibleTweaks, named(main.tweakList, "Vodafone"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Vodafone", row(main, R.id.tweak));
        assertEquals("Vodafone", prefs().getString("tweak_name", null));
        assertTrue(prefs().getBoolean("tweak_manual", false));
    }

    @Test
    public void serverPickerSavesTheManualPick() throws Exception {
        MainActivity main = open();
        ListView list = picker(main, R.id.server);
        // A manual server pick saves its index in the full server list, 3 here, and marks the
        // choice as manual.
        click(list, main.visibleServers, named(main.serverList, "Germany 1"));
        assertEquals("Germany 1", row(main, R.id.server));
        assertTrue(prefs().getBoolean("server_manual", false));
        assertEquals(3, prefs().getInt("server_index", -1));
    }

    private static List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(((ConnectionConfig) item).name);
        return names;
    }

    @Test
    public void carrierAutoSelectionFollowsTheDataSim() {
        MainActivity main = open();
        assertEquals("STC Social", row(main, R.id.tweak));

        // the data SIM changes to a Vodafone one: the watchers hand it to handleDataSimChange
        sim("26202", "Vodafone.de", "de");
        // Calling the observer directly runs the same path a settings change would. The main
        // looper is then idled before the row is checked.
        main.dataSettingObserver.onChange(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vodafone", row(main, R.id.tweak));
    }

    @Test
    public void unknownCarrierSuggestsAnotherSimOrSaysSimsAreNotSupported() {
        // When the operator matches no tweak and no other SIM is known, the toast says the SIMs
        // are not supported.
        sim("41001", "Jazz", "pk");
        open();
        assertEquals("SIMs not supported. Get a Jawwy or Mobily SIM for free data.", ShadowToast.getTextOfLatestToast());

        // With phone-state permission and a second active subscription whose carrier has tweaks,
        // the advice becomes switching the data SIM. Subscription 1 is the default data one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        SubscriptionInfo data = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1)
                .setMcc("410").setMnc("01").setCarrierName("Jazz").buildSubscriptionInfo();
        SubscriptionInfo other = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2)
                .setMcc("420").setMnc("03").setCarrierName("Mobily").buildSubscriptionInfo();
        ShadowSubscriptionManager subscriptions = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfos(data, other);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        open();
        assertEquals("Switch data SIM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverProbeMeasuresEachServerAndPicksTheFastest() throws Exception {
        MainActivity main = open();
        // The probe runs after opening. Each of the 4 servers gets a Result, ordered so that entry
        // 0 is the fastest measured.
        waitFor(() -> !main.measuredServers.isEmpty());
        List measured = main.measuredServers;
        assertEquals(4, measured.size());
        Result last = (Result) measured.get(3);
        assertEquals("Random", last.name);
        // The Random entry ends the list with ms of -1, while the first entry has a real time.
        assertEquals(-1, last.ms);
        int fastest = ((Result) measured.get(0)).index;
        assertTrue(((Result) measured.get(0)).ms >= 0);
        // The fastest server's index is saved automatically, so server_manual stays false.
        assertEquals(fastest, prefs().getInt("server_index", -1));
        assertFalse(prefs().getBoolean("server_manual", false));
    }

    @Test
    public void signingOutAsksThenClearsTheAccountButKeepsTheLastUser() {
        MainActivity main = open();
        main.findViewById(R.id.account).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so the account is still stored.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", prefs().getString("user", null));

        main.findViewById(R.id.account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes user, pass and expiry but keeps last_user for the login field, and
        // then finishes the activity.
        assertNull(prefs().getString("user", null));
        assertNull(prefs().getString("pass", null));
        assertNull(prefs().getString("expiry", null));
        assertEquals("alice", prefs().getString("last_user", null));
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiryIsRedWithinThreeDaysGreyLaterAndHiddenWithoutOne() {
        MainActivity main = open();
        TextView expiry = new TextView(main);
        // The date is two days ahead. showExpiry drops the time part, so the shown text equals the
        // date alone.
        String soon = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
        MainActivity.showExpiry(expiry, main, soon + " 23:59:59");
        assertEquals(soon, expiry.getText().toString());
        // The near date and the far date get different text colours, and the string null hides the
        // view.
        assertEquals(-1739917, expiry.getCurrentTextColor());
        MainActivity.showExpiry(expiry, main, "2099-12-31");
        assertEquals(-7829368, expiry.getCurrentTextColor());
        MainActivity.showExpiry(expiry, main, "null");
        assertEquals(View.GONE, expiry.getVisibility());
    }

    @Test
    public void countryFilterKeepsAnyCountryItemsAndRandomServers() {
        MainActivity main = open();
        // getCodes returns all first, then the country codes in list order, here SA and DE.
        assertEquals(Arrays.asList("all", "SA", "DE"), MainActivity.getCodes(main.tweakList));
        assertEquals("All Countries", MainActivity.countryName("all"));
        // An unknown code comes back upper-cased, while all maps to a label.
        assertEquals("XY", MainActivity.countryName("xy"));
        main.serverCountryFilter = "DE";
        main.rebuildServerFilter();
        // The DE filter keeps the Random servers along with the DE ones.
        assertEquals(Arrays.asList("Random", "Germany 1"), names(main.visibleServers));
    }

    @Test
    public void carrierMatchingPrefersTheSimCountryAndFallsBackToAnyCountry() {
        MainActivity main = open();
        // In these examples only the first word survives, lower-cased.
        assertEquals("stc", MainActivity.normalizeCarrier("STC KSA"));
        assertEquals("du", MainActivity.normalizeCarrier("du UAE"));
        assertEquals("jazz", MainActivity.normalizeCarrier("Jazz Pakistan"));
        assertEquals(main.tweakList.indexOf(named(main.tweakList, "STC Social")), main.findTweakIndex("stc", "SA"));
        // A carrier whose items belong only to another country gives -1, while an item for any
        // country matches whatever the SIM country is.
        assertEquals(-1, main.findTweakIndex("stc", "DE"));
        assertEquals(main.tweakList.indexOf(named(main.tweakList, "Direct")), main.findTweakIndex("direct", "DE"));
        // A group header does not count as an order match, even for its own carrier.
        assertFalse(MainActivity.orderMatches(named(main.tweakList, "STC"), "stc"));
    }
}
