/*
 * Robolectric tests for the settings, logs and remove-ads screens and for the ad rules in
 * GoogleWalletMain. Each test starts from a reset process via SystemPart. Ad state lives in the
 * static GoogleWalletMain.adsAllowed and in the "wallet" preferences (install_time,
 * last_offer_time), which tests write directly before calling canShowAds or
 * startRemoveAdsActivityIfRequired. Screens are reached by clicking through the app and then built
 * with Robolectric.buildActivity from the intent the app started. MainActivity and LogsActivity
 * statics are read directly or by reflection to see what a screen changed.
 */
package com.gallenex.gsilencer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.google.android.gms.ads.AdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static com.gallenex.gsilencer.SystemPart.app;
import static com.gallenex.gsilencer.SystemPart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-18: the settings, logs and remove-ads screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * 86,400,000 ms. Offsets of 3 and 4 days straddle the three-day ad-free period that adGate
     * checks.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Each settings key, in screen order, with the MainActivity static it drives and its default. */
    static final Object[][] SETTINGS = {
            {"status_key", "remindEnableGps", true},
            {"accuracy_key", "enableStrictAccuracy", false},
            {"instant_response_key", "enableInstantResponse", false},
            {"stay_vr_key", "enableIStayVeryNear", false},
            {"pf_activation_key", "enablePreventFaultyActivation", true},
            {"pf_deactivation_key", "enablePreventFaultyDeactivation", true},
            {"wake_lock_key", "enablePreventCpuSleep", false},
            {"revert_to_previous_key", "revertToPreviousMode", false},
            {"walking_mode_key", "enableWalkingMode", false},
            {"travel_mode_key", "enableTravelMode", false},
            {"clear_dnd_wt_key", "deactivateDndForWalkTravelModes", true},
            {"enable_notifications_key", "enableNotifications", true},
            {"enable_gps_interrupted_notification_key", "enableGpsInterruptedNotification", false},
            {"enable_toast_notifications_key", "enableToastNotifications", true},
            {"persist_notifications_key", "persistNotifications", false},
            {"persist_notifications_normal_key", "persistNotificationsNormal", false},
            {"ignore_20kph_key", "ignore20Kph", true},
            {"ignore_40kph_key", "ignore40Kph", true}};

    /**
     * Statics are reset so every test starts at the defaults SETTINGS lists.
     */
    @Before
    public void resetStatics() {
        SystemPart.newProcess();
        SystemPart.grantUserPermissions();
    }

    /**
     * The purchase flag on BillingStandIn is static and adGate sets it, so it is cleared after
     * every test to keep later tests showing ads.
     */
    @After
    public void notPurchased() {
        BillingStandIn.setPurchasedForTest(GoogleWalletMain.SKU_REMOVE_ADS, false);
    }

    // The menu opens the 18 switches; each tap saves its key and sets only its own static.
    @Test
    public void settingsScreenSavesEachSwitchAndMainActivityFollows() {
        MainActivity main = new SystemPart().launchMain(null).get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the exact intent MainActivity started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        // 18 rows, in the same order as SETTINGS, so row i belongs to SETTINGS[i].
        assertEquals(18, list.getAdapter().getCount());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        for (int i = 0; i < SETTINGS.length; i++) {
            // Clicking row i flips its preference, which must then hold the opposite of its
            // default.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            assertEquals((String) SETTINGS[i][0], !(Boolean) SETTINGS[i][2], prefs.getBoolean((String) SETTINGS[i][0], false));
            // After tapping row i, statics 0..i are flipped and the rest keep their defaults. For
            // example, after the third tap enableInstantResponse is true and enableIStayVeryNear
            // is still false. So each tap changes its own static at once.
            for (int j = 0; j < SETTINGS.length; j++) {
                assertEquals("after tapping " + SETTINGS[i][0] + ": " + SETTINGS[j][1],
                        j <= i ? !(Boolean) SETTINGS[j][2] : (Boolean) SETTINGS[j][2], getStatic((String) SETTINGS[j][1]));
            }
        }

        // A new process reads the saved values at its first call.
        SystemPart.newProcess();
        // newProcess put the statics back to defaults. This call reloads them from the saved
        // preferences, so all 18 read flipped.
        MainActivity.initAndReadSettings(app());
        for (Object[] setting : SETTINGS) {
            assertEquals((String) setting[1], !(Boolean) setting[2], getStatic((String) setting[1]));
        }
    }

    // About -> View logs shows the lines from before and after it opened; the filter shows
    // only matching new lines; clearing it restores the view and new lines show again; closing it
    // as a line is logged is safe.
    @Test
    public void logsScreenShowsLinesAndFilters() {
        // Logged before any screen exists, so the line lives only in the static buffer.
        LogsActivity.appendLog("Before", "opened later");
        MainActivity main = new SystemPart().launchMain(null).get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog_tv_view_logs).performClick();
        // The controller is kept so the screen can be destroyed at the end.
        ActivityController<LogsActivity> screen = Robolectric.buildActivity(LogsActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        LogsActivity logs = screen.get();
        TextView view = logs.findViewById(R.id.activity_logs_et_logs);
        EditText filter = logs.findViewById(R.id.activity_logs_et_filter);

        LogsActivity.appendLog("After", "while open");
        settle();
        assertTrue(view.getText().toString().contains("Before : opened later"));
        assertTrue(view.getText().toString().contains("After : while open"));

        // Setting a filter clears the view. Only matching lines logged afterwards appear, so the
        // view holds exactly one line, which carries a prefix before its tag.
        filter.setText("Wanted");
        LogsActivity.appendLog("Other", "not shown");
        LogsActivity.appendLog("Tag", "Wanted line");
        settle();
        assertTrue(view.getText().toString().endsWith(" : Tag : Wanted line\n"));
        assertEquals(1, view.getText().toString().split("\n").length);

        // Clearing the filter brings back the view as it was before filtering. Lines logged while
        // the filter was set stay out, matched or not, and later lines are appended again.
        filter.setText("");
        LogsActivity.appendLog("Again", "shown");
        settle();
        String text = view.getText().toString();
        assertTrue(text.contains("Before : opened later") && text.contains("After : while open"));
        assertFalse(text.contains("Wanted line"));
        assertTrue(text.contains("Again : shown"));

        // A line logged as the screen closes stays in the buffer only.
        LogsActivity.appendLog("Last", "line");
        // The screen is destroyed right after a line is logged, and settle must then pass without
        // error. The line is kept only in logBuffer.
        screen.destroy();
        settle();
        assertTrue(LogsActivity.logBuffer.toString().endsWith(" : Last : line\n"));
    }

    // Rule: the filter matches the tag or the message, case-sensitively, and before colons are
    // stripped; each new filter text clears the view; the buffer keeps every line.
    @Test
    public void logsFilterMatchesTagOrMessageAndBufferKeepsAll() {
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        TextView view = logs.findViewById(R.id.activity_logs_et_logs);
        EditText filter = logs.findViewById(R.id.activity_logs_et_filter);
        // The filter contains a colon, which shown lines lose.
        filter.setText("gps:");
        LogsActivity.appendLog("gps:", "by tag");
        LogsActivity.appendLog("Tag", "about gps: on");
        LogsActivity.appendLog("GPS:", "other case");
        settle();
        String text = view.getText().toString();
        // Matching uses the raw tag and message before colons are stripped. Tag "gps:" matches and
        // shows as "gps", and "about gps: on" shows as "about gps on". Upper-case "GPS:" does not
        // match.
        assertTrue(text.contains("gps : by tag") && text.contains("about gps on"));
        assertFalse(text.contains("other case"));

        // A new filter text clears the view even though "about gps: on" contains "gps: o", because
        // only lines logged afterwards are matched.
        filter.setText("gps: o");
        settle();
        assertEquals("", view.getText().toString());
        // The buffer keeps the unmatched line too, stored with its colon stripped.
        assertTrue(LogsActivity.logBuffer.toString().contains("GPS : other case"));
    }

    // Rule: past 1024*1024 chars, the buffer loses its front up to the first newline after the new
    // line's length; the new line is appended.
    @Test
    public void logBufferIsTrimmedFromTheFront() {
        // Fills 200-char lines (199 zero-padded digits plus a newline) until the buffer passes
        // 1024*1024. After 5242 lines it holds 1,048,400 chars, still within the limit, so one
        // more line gives 5243 lines and 1,048,600 chars.
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; buffer.length() <= 1024 * 1024; i++) {
            buffer.append(String.format("%0199d\n", i));
        }
        // logBuffer is replaced directly so appendLog works on this oversized buffer.
        LogsActivity.logBuffer = buffer;
        int before = buffer.length();
        LogsActivity.appendLog("Tag", "new");

        String text = LogsActivity.logBuffer.toString();
        // The search starts before the final newline, so it finds the previous one, and line is
        // the whole appended line including its newline.
        String line = text.substring(text.lastIndexOf('\n', text.length() - 2) + 1);
        assertTrue(line.endsWith(" : Tag : new\n"));
        assertTrue(text.startsWith("\n" + String.format("%0199d\n", 1)));
        // Length arithmetic: 1,048,600 minus 199 plus the appended line's length.
        assertEquals(before - 199 + line.length(), text.length());
    }

    // RemoveAdsActivity, opened by the daily offer: the video never loads so Watch stays
    // disabled; Remove ads opens GoogleWalletMain, More settings opens the settings; Back once
    // stays, twice within 2 s finishes.
    @Test
    public void removeAdsScreen() {
        // With adsAllowed set and an install four days old, the gate is open, so the daily offer
        // starts RemoveAdsActivity.
        GoogleWalletMain.adsAllowed = true;
        setInstallTime(System.currentTimeMillis() - 4 * DAY);
        GoogleWalletMain.startRemoveAdsActivityIfRequired(app());
        Intent intent = shadowOf(app()).getNextStartedActivity();
        RemoveAdsActivity screen = Robolectric.buildActivity(RemoveAdsActivity.class, intent).setup().get();
        settle();
        // The video never loads, so Watch stays disabled and its progress bar stays visible.
        assertFalse(screen.findViewById(R.id.activity_remove_ads_tv_watch_video).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_remove_ads_pb_watch_video).getVisibility());

        screen.findViewById(R.id.activity_remove_ads_tv_remove_ads).performClick();
        assertEquals(GoogleWalletMain.class.getName(), nextStarted());
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its visible text and the first match is clicked.
        screen.getWindow().getDecorView().findViewsWithText(found, "More settings", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted());

        // The first Back only toasts. After 2100 ms, past the 2 s window, the next Back counts as
        // a first press again. Only a third Back, within 2 s of the second, finishes.
        pressBack(screen);
        assertFalse(screen.isFinishing());
        assertEquals("Press again to Exit", ShadowToast.getTextOfLatestToast());
        SystemPart.advance(2100);
        pressBack(screen);
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    // Menu Remove ads -> GoogleWalletMain; Buy ends unpaid through the billing stand-in and
    // ads stay.
    @Test
    public void buyEndsUnpaidAndAdsStay() {
        MainActivity main = new SystemPart().launchMain(null).get();
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        GoogleWalletMain wallet = Robolectric.buildActivity(GoogleWalletMain.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // Buy goes through BillingStandIn and ends unpaid. The status text and the toast carry the
        // same message.
        wallet.findViewById(R.id.google_wallet_main_tv_buy).performClick();
        String unpaid = "The purchase did not complete. Ads stay.";
        assertEquals(unpaid, ((TextView) wallet.findViewById(R.id.google_wallet_main_tv_status)).getText().toString());
        assertEquals(unpaid, ShadowToast.getTextOfLatestToast());
        // A failed purchase leaves the gate open once it is otherwise met.
        GoogleWalletMain.adsAllowed = true;
        setInstallTime(System.currentTimeMillis() - 4 * DAY);
        assertTrue(GoogleWalletMain.canShowAds(app()));
    }

    // Rule: the ad gate (adsAllowed, the ad-free period after install, the purchase) and the
    // daily offer.
    @Test
    public void adGate() {
        // The install is three days and one second old, so the period is over, yet the gate stays
        // shut while adsAllowed is false.
        setInstallTime(System.currentTimeMillis() - 3 * DAY - 1000);
        assertFalse("before adsAllowed", GoogleWalletMain.canShowAds(app()));
        GoogleWalletMain.adsAllowed = true;
        assertTrue(GoogleWalletMain.canShowAds(app()));
        // shouldShowAds also reports true once the gate is open.
        assertTrue(GoogleWalletMain.shouldShowAds());

        // The first offer starts RemoveAdsActivity and a second the same day starts nothing.
        // Moving last_offer_time back a day and a second allows another offer.
        GoogleWalletMain.startRemoveAdsActivityIfRequired(app());
        assertEquals(RemoveAdsActivity.class.getName(), nextStarted());
        GoogleWalletMain.startRemoveAdsActivityIfRequired(app());
        assertNull("at most once a day", shadowOf(app()).getNextStartedActivity());
        wallet().edit().putLong("last_offer_time", System.currentTimeMillis() - DAY - 1000).commit();
        GoogleWalletMain.startRemoveAdsActivityIfRequired(app());
        assertNotNull(shadowOf(app()).getNextStartedActivity());

        // Afterwards install_time plus three days lands about one day from now (within 5 s), so
        // install_time is about two days ago and ads are off.
        GoogleWalletMain.backdateInstallTime(app());
        long periodEnd = wallet().getLong("install_time", 0) + 3 * DAY;
        assertEquals(System.currentTimeMillis() + DAY, periodEnd, 5000);
        assertFalse(GoogleWalletMain.canShowAds(app()));
        // An install about three days old puts the period's end at about now, and canShowAds
        // counts that as over.
        setInstallTime(periodEnd - 3 * DAY - DAY);
        assertTrue("a day later", GoogleWalletMain.canShowAds(app()));

        // A purchase closes the gate regardless of dates.
        BillingStandIn.setPurchasedForTest(GoogleWalletMain.SKU_REMOVE_ADS, true);
        assertFalse("purchased", GoogleWalletMain.canShowAds(app()));
        BillingStandIn.setPurchasedForTest(GoogleWalletMain.SKU_REMOVE_ADS, false);
        // With the wallet preferences cleared, canShowAds returns false, as for a fresh install.
        wallet().edit().clear().commit();
        assertFalse("just installed", GoogleWalletMain.canShowAds(app()));
    }

    // Rule: a screen sets up its banner only when the gate allows; a served ad then shows it.
    @Test
    public void bannerFollowsTheGate() {
        // adsAllowed is false after the reset, so the gate is shut.
        View closed = Robolectric.buildActivity(LogsActivity.class).setup().get().findViewById(R.id.adview);
        settle();
        // The banner's adListener field, read by reflection, stays null and the banner stays gone.
        assertNull(ReflectionHelpers.getField(closed, "adListener"));
        assertEquals(View.GONE, closed.getVisibility());

        GoogleWalletMain.adsAllowed = true;
        setInstallTime(System.currentTimeMillis() - 4 * DAY);
        View open = Robolectric.buildActivity(LogsActivity.class).setup().get().findViewById(R.id.adview);
        settle();
        ((AdListener) ReflectionHelpers.getField(open, "adListener")).a();
        assertEquals(View.VISIBLE, open.getVisibility());
    }

    private static void pressBack(RemoveAdsActivity screen) {
        // Sends only a key-down Back through dispatchKeyEvent.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String nextStarted() {
        // Unlike MainScreenTest's helper, this one returns the class name, and it throws if
        // nothing was started.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    private static SharedPreferences wallet() {
        // The preferences holding install_time and last_offer_time, opened in mode 0.
        return app().getSharedPreferences("wallet", 0);
    }

    private static void setInstallTime(long millis) {
        // commit writes synchronously, so the very next gate call reads the new time.
        wallet().edit().putLong("install_time", millis).commit();
    }

    private static boolean getStatic(String name) {
        // Reads a MainActivity static boolean by name; the generic result unboxes to boolean.
        return ReflectionHelpers.getStaticField(MainActivity.class, name);
    }
}
