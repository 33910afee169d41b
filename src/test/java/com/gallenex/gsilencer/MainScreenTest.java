/*
 * Robolectric tests that drive MainActivity the way a user does and check both the screen and the
 * saved place strings. Each test starts from a reset process with permissions and
 * notification-policy access granted. It seeds the seven saved-place strings with savePlaces,
 * launches through SystemPart, then clicks rows, menus and dialogs, reading results back through
 * saved. Dialogs are found with ShadowDialog.getLatestDialog, so every lookup must follow the
 * click that opens it. Started intents are popped one by one with nextStarted, and the statics of
 * MainService and WatchDogService are read directly to check what the screen handed over.
 */
package com.gallenex.gsilencer;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import static com.gallenex.gsilencer.SystemPart.read;
import static com.gallenex.gsilencer.SystemPart.savePlaces;
import static com.gallenex.gsilencer.SystemPart.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs as a user runs them from the launcher, and the
 * rules they rest on: the saved-places format and the action-name rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {


    /**
     * JUnit builds a new test instance for every test, so each test gets its own SystemPart for
     * launch.
     */
    final SystemPart system = new SystemPart();
    /**
     * Fetched once; its Robolectric shadow grants or withdraws policy access and holds the
     * interruption filter the DND test checks.
     */
    final NotificationManager notificationManager =
            (NotificationManager) SystemPart.app().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * newProcess runs before every test so no test sees places, services or settings left by
     * another. Policy access starts granted so DND actions are accepted unless a test withdraws
     * it.
     */
    @Before
    public void resetAppState() {
        SystemPart.newProcess();
        SystemPart.grantUserPermissions();
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
    }

    // Saved places show as rows; the watchdog is started and loads them.
    @Test
    public void launchShowsSavedPlacesAndStartsWatchdog() {
        // Each argument is one field with one "<>"-terminated entry per place, in this order:
        // titles, descriptions, latitudes, longitudes, radii, actions, enabled states. Home's
        // description is the empty first entry of "<>Office<>".
        savePlaces("Home<>Work<>", "<>Office<>", "10.0<>11.0<>", "20.0<>21.0<>", "75<>100<>",
                "Vibrate<>Silent<>", "Enabled<>Disabled<>");
        MainActivity activity = launch();

        // Two places give two rows in saved order. Home's empty entry yields an empty description
        // rather than shifting Office onto Home.
        assertEquals(2, rows(activity).getChildCount());
        assertEquals("Home", text(row(activity, 0), R.id.location_view_tv_title));
        assertEquals("", text(row(activity, 0), R.id.location_view_tv_description));
        assertEquals("Work", text(row(activity, 1), R.id.location_view_tv_title));
        assertEquals("Office", text(row(activity, 1), R.id.location_view_tv_description));
        assertTrue(enabledSwitch(activity, 0).isChecked());
        assertFalse(enabledSwitch(activity, 1).isChecked());
        // The help link is hidden once at least one place exists.
        assertEquals(View.GONE, activity.findViewById(R.id.content_main_tv_help_link).getVisibility());
        // Launch starts the watchdog, and it loads both names, the disabled Work included.
        assertNotNull(WatchDogService.instance);
        assertEquals(2, WatchDogService.locationNames.size());

        // Reopened while the service has Home active: its row tells so.
        MainService.activeLocations = new boolean[] {true, false};
        // activeLocations is set before the second launch so the new rows read it. Index 0 matches
        // Home, so only row 0 reports its action as active.
        activity.finish();
        MainActivity reopened = launch();
        assertEquals("'Vibrate' mode is Active", text(row(reopened, 0), R.id.location_view_tv_current_status));
        assertEquals("", text(row(reopened, 1), R.id.location_view_tv_current_status));
    }

    // No places: the help link shows and its tap opens the videos link.
    @Test
    public void launchWithoutPlacesShowsHelpLinkToVideos() {
        // newProcess left no saved places, so the list starts empty.
        MainActivity activity = launch();

        View help = activity.findViewById(R.id.content_main_tv_help_link);
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.youtube_playlist_link)), started.getData());
        // No activity in the app resolves the intent, so the tap goes to an outside viewer.
        assertNull("not a place link", activity.getPackageManager().resolveActivity(started, 0));
    }

    // The + button: Save only with a title, defaults, saved, watchdog restarted, row waits.
    @Test
    public void addPlaceAppendsRowWithDefaults() {
        MainActivity activity = launch();

        // The + button opens the add dialog.
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View save = dialog.findViewById(R.id.add_location_tv_save_button);
        // Save stays disabled until the title has text. The description is optional.
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.add_location_et_title)).setText("Library");
        assertTrue(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.add_location_et_description)).setText("Reading room");
        save.performClick();
        // The checks come after advance(5000), once the work that follows Save has had time to
        // run.
        SystemPart.advance(5000);

        assertFalse(dialog.isShowing());
        assertEquals(1, rows(activity).getChildCount());
        assertEquals("Library", text(row(activity, 0), R.id.location_view_tv_title));
        assertEquals("Reading room", text(row(activity, 0), R.id.location_view_tv_description));
        // A fresh row shows this text until a service reports its state.
        assertEquals("Please Wait..", text(row(activity, 0), R.id.location_view_tv_current_status));
        // Fields the dialog did not set take defaults, each stored as a single terminated entry:
        // radius 75, action Vibrate, Enabled.
        assertEquals("Library<>", saved("key.tile"));
        assertEquals("75<>", saved("key.radius"));
        assertEquals("Vibrate<>", saved("key.alert.type"));
        assertEquals("Enabled<>", saved("key.enabled.status"));
        // After the restart the watchdog holds exactly the new place.
        assertEquals(Collections.singletonList("Library"), WatchDogService.locationNames);
    }

    // Edit, delete with confirm, duplicate after the original.
    @Test
    public void editDeleteAndDuplicateRows() {
        savePlaces("Home<>Work<>", "h<>w<>", "10.0<>11.0<>", "20.0<>21.0<>", "75<>100<>",
                "Vibrate<>Silent<>", "Enabled<>Disabled<>");
        MainActivity activity = launch();

        // The edit dialog opens prefilled from row 0's place.
        row(activity, 0).findViewById(R.id.location_view_tv_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((EditText) edit.findViewById(R.id.edit_location_et_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_location_et_title)).setText("House");
        ((EditText) edit.findViewById(R.id.edit_location_et_radius)).setText("");
        // The radius was cleared before Save.
        edit.findViewById(R.id.edit_location_tv_save_button).performClick();
        SystemPart.settle();
        assertEquals("House", text(row(activity, 0), R.id.location_view_tv_title));
        assertEquals("House<>Work<>", saved("key.tile"));
        // An empty radius keeps the old value 75 instead of writing an empty entry, so the radii
        // stay aligned with the titles.
        assertEquals("75<>100<>", saved("key.radius"));

        // More-menus opens the duplicate dialog, which reuses the add layout under its own
        // heading.
        row(activity, 0).findViewById(R.id.location_view_tv_more_menus).performClick();
        Dialog duplicate = ShadowDialog.getLatestDialog();
        assertEquals("Duplicate Location", text(duplicate.getWindow().getDecorView(), R.id.add_location_tv_title));
        ((EditText) duplicate.findViewById(R.id.add_location_et_title)).setText("House 2");
        duplicate.findViewById(R.id.add_location_tv_save_button).performClick();
        SystemPart.settle();
        // The copy is inserted right after its source, at index 1, which pushes Work to index 2.
        assertEquals("House 2", text(row(activity, 1), R.id.location_view_tv_title));
        assertEquals("House<>House 2<>Work<>", saved("key.tile"));
        // Fields the dialog does not show are copied from the source, here description h and state
        // Enabled.
        assertEquals("h<>h<>w<>", saved("key.description"));
        assertEquals("Enabled<>Enabled<>Disabled<>", saved("key.enabled.status"));

        // Deleting takes two clicks: the row's delete button, then the confirm dialog's delete.
        // Afterwards House 2 and Work remain, with Work at index 1.
        row(activity, 0).findViewById(R.id.location_view_tv_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_location_deletion_tv_delete).performClick();
        SystemPart.settle();
        assertEquals(2, rows(activity).getChildCount());
        assertEquals("House 2<>Work<>", saved("key.tile"));
        assertEquals("Work", text(row(activity, 1), R.id.location_view_tv_title));
    }

    // While a place is active, edit, delete and duplicate show the warning instead.
    @Test
    public void rowActionsRefusedWhileAPlaceIsActive() {
        savePlaces("Home<>Work<>", "<><>", "10.0<>11.0<>", "20.0<>21.0<>", "75<>100<>",
                "Vibrate<>Silent<>", "Enabled<>Enabled<>");
        MainActivity activity = launch();
        // activeLocations is set after launch because the row buttons read it only when clicked.
        // Work is active but row 0 is clicked, so every row refuses, and the warning names the
        // active place.
        MainService.activeLocations = new boolean[] {false, true};

        int[] buttons = {R.id.location_view_tv_edit, R.id.location_view_tv_delete_button, R.id.location_view_tv_more_menus};
        // Each warning is closed with OK before the next button is clicked.
        for (int button : buttons) {
            row(activity, 0).findViewById(button).performClick();
            Dialog warning = ShadowDialog.getLatestDialog();
            assertEquals("[ 'Work' Is Active]", text(warning.getWindow().getDecorView(), R.id.suggestion_deletion_dialog_tv_location_name));
            warning.findViewById(R.id.suggest_disable_dialog_tv_ok_button).performClick();
        }
        // Exactly three dialogs means no edit, delete or duplicate dialog opened behind the
        // warnings.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // The titles are unchanged, so nothing was deleted or duplicated.
        assertEquals("Home<>Work<>", saved("key.tile"));
    }

    // The switch saves the state; switching off an active place restores the phone's modes.
    @Test
    public void switchingOffAnActivePlaceRestoresModes() {
        // A single enabled place whose action is a DND action.
        savePlaces("Home<>", "<>", "10.0<>", "20.0<>", "75<>", "Total Silence (DND)<>", "Enabled<>");
        MainActivity activity = launch();
        // Launch also starts MainService, so the switch has a running service to stop the place
        // through.
        assertNotNull(MainService.instance);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The phone is put in the state an active DND place leaves behind: silent ringer, filter
        // none.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        MainService.activeLocations = new boolean[] {true};

        // setChecked fires the same listener a user tap would.
        enabledSwitch(activity, 0).setChecked(false);
        SystemPart.settle();

        assertEquals("Disabled<>", saved("key.enabled.status"));
        // Switching off the only active place clears the active flags, sets the ringer to normal
        // and the filter to all, and empties the row status.
        assertFalse(MainService.hasActiveLocationsStatic());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
        assertEquals("", text(row(activity, 0), R.id.location_view_tv_current_status));

        // Switching back on is checked only for the saved state.
        enabledSwitch(activity, 0).setChecked(true);
        SystemPart.settle();
        assertEquals("Enabled<>", saved("key.enabled.status"));
    }

    // Radius help, and "never show again" stops it on the next visit.
    @Test
    public void radiusHelpCanBeTurnedOff() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        // Tapping the radius field of the add dialog opens the help on a first visit.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_location_et_radius).performClick();
        SystemPart.settle();

        Dialog help = ShadowDialog.getLatestDialog();
        ((CheckBox) help.findViewById(R.id.radius_help_dialog_cb_never_show)).setChecked(true);
        help.findViewById(R.id.radius_help_dialog_tv_ok).performClick();
        assertFalse(help.isShowing());

        // The choice must outlive this activity, so a new one is launched.
        activity.finish();
        MainActivity again = launch();
        again.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.add_location_et_radius).performClick();
        SystemPart.settle();
        // The latest dialog is still the add dialog, which proves no help opened over it.
        assertSame(add, ShadowDialog.getLatestDialog());
    }

    // The action picker writes the chosen action; DND actions need notification-policy access.
    @Test
    public void actionPickerOffersDndOnlyWithPolicyAccess() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        SystemPart.settle();
        // The action field of the add dialog; each click on it opens the picker.
        EditText action = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_location_et_action);

        String[] plain = {"Silent", "Normal", "Vibrate"};
        int[] plainIds = {R.id.alert_actions_tv_silent, R.id.alert_actions_tv_normal, R.id.alert_actions_tv_vibrate};
        // Each plain action is written into the field and closes the picker. The last round leaves
        // Vibrate.
        for (int i = 0; i < plain.length; i++) {
            action.performClick();
            ShadowDialog.getLatestDialog().findViewById(plainIds[i]).performClick();
            assertEquals(plain[i], action.getText().toString());
        }

        // With access withdrawn, picking a DND action leaves the picker open and the field on
        // Vibrate, and opens the policy-access dialog with its permit button.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(false);
        action.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.alert_actions_tv_total_silence).performClick();
        assertTrue(picker.isShowing());
        assertEquals("Vibrate", action.getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.notification_polity_dialog_tv_permit));

        // Once access is granted, the same open picker accepts a DND action and closes.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        picker.findViewById(R.id.alert_actions_tv_silent_except_alarms).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Silent (Except Alarms)", action.getText().toString());
    }

    // Settings, videos, remove ads, share this app, share all places.
    @Test
    public void menuOpensItsScreens() {
        savePlaces("Home<>", "<>", "10.0<>", "20.0<>", "75<>", "Vibrate<>", "Enabled<>");
        MainActivity activity = launch();

        // Each item starts one activity, and nextStarted pops the intent of the click just made.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_watch_videos);
        assertEquals(Uri.parse(activity.getString(R.string.youtube_playlist_link)), nextStarted().getData());
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(GoogleWalletMain.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_share_this_app);
        Intent shareApp = nextStarted();
        assertEquals(Intent.ACTION_SEND, shareApp.getAction());
        // The share-app text is only checked for carrying a web link.
        assertTrue(shareApp.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        // Sharing all places writes a file and sends it through a chooser. The check waits for
        // settle so the file is written first.
        shadowOf(activity).clickMenuItem(R.id.action_share_all_locations);
        SystemPart.settle();
        Intent shareAll = chosen(nextStarted());
        // The file joins the seven saved strings with "<<>>": "Home<>", then the separator, then
        // the empty description entry "<>", and so on through "Enabled<>".
        assertEquals("Home<><<>><><<>>10.0<><<>>20.0<><<>>75<><<>>Vibrate<><<>>Enabled<>",
                read((Uri) shareAll.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    // Contact developer attaches the places and the logs through the two providers.
    @Test
    public void contactDeveloperAttachesPlacesAndLogs() {
        savePlaces("Home<>", "<>", "10.0<>", "20.0<>", "75<>", "Vibrate<>", "Enabled<>");
        MainActivity activity = launch();
        // The marker line is logged before the click so the log attachment must contain it.
        LogsActivity.appendLog("Test", "marker line");

        shadowOf(activity).clickMenuItem(R.id.action_contact_developer);
        SystemPart.settle();

        // Two streams in a fixed order: the places file from the main provider authority first,
        // the logs from the logs authority second.
        Intent email = chosen(nextStarted());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.gallenex.gsilencer.provider", attachments.get(0).getAuthority());
        assertTrue(read(attachments.get(0)).startsWith("Home<><<>>"));
        assertEquals("com.gallenex.gsilencer.provider.logs", attachments.get(1).getAuthority());
        // Logged lines read "tag : message".
        assertTrue(read(attachments.get(1)).contains("Test : marker line"));
    }

    // About (triple tap on the title, or the button, opens the logs); Back asks to exit.
    @Test
    public void aboutOpensLogsAndBackAsksToExit() {
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        View title = about.findViewById(R.id.about_dialog_tv_title);
        // Two taps start nothing and the third starts LogsActivity, so the tap count is kept
        // between clicks.
        title.performClick();
        title.performClick();
        assertNull(nextStarted());
        title.performClick();
        assertEquals(LogsActivity.class.getName(), nextStarted().getComponent().getClassName());
        about.findViewById(R.id.about_dialog_tv_view_logs).performClick();
        assertEquals(LogsActivity.class.getName(), nextStarted().getComponent().getClassName());
        about.findViewById(R.id.about_dialog_tv_ok_button).performClick();
        assertFalse(about.isShowing());

        // Back first asks through the exit dialog. Only its exit button finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_dialog_tv_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    // Rule: the saved-places format, seven "<>"-terminated strings; empty descriptions stay aligned.
    @Test
    public void savedPlacesFormatKeepsEmptyFieldsAligned() {
        // Three places. The descriptions have empty first and third entries, and the coordinates
        // have an empty middle entry. Every field still has three terminators, so entries line up
        // by index.
        String[] fields = {"A<>B<>C<>", "<>middle<><>", "1.0<><>3.0<>", "4.0<><>6.0<>", "75<>80<>85<>",
                "Vibrate<>Normal<>Silent<>", "Enabled<>Enabled<>Enabled<>"};
        savePlaces(fields);
        MainActivity activity = launch();

        // Row 1 reads "middle" and row 2 reads empty: empty entries keep their positions.
        assertEquals("middle", text(row(activity, 1), R.id.location_view_tv_description));
        assertEquals("", text(row(activity, 2), R.id.location_view_tv_description));
        // Turning off one switch rewrites the saved fields. Every field except the enabled states
        // must come back unchanged, empty entries included.
        enabledSwitch(activity, 2).setChecked(false);
        SystemPart.settle();

        // The expected value for index 2 becomes Disabled. The loop then relies on PLACE_KEYS
        // listing the keys in savePlaces argument order.
        fields[6] = "Enabled<>Enabled<>Disabled<>";
        for (int i = 0; i < SystemPart.PLACE_KEYS.length; i++) {
            assertEquals(fields[i], saved(SystemPart.PLACE_KEYS[i]));
        }
    }

    // Rule: action names; the three DND actions fall back to "Silent", unknown names to "Vibrate".
    @Test
    public void actionNameRules() {
        MainActivity activity = launch();

        // The plain names map to themselves and are not DND.
        for (String name : new String[] {"Vibrate", "Silent", "Normal"}) {
            assertEquals(name, activity.normalizeActionType(name));
            assertFalse(activity.isDndAction(name));
        }
        // The three DND names normalize to Silent and are flagged as DND.
        for (String name : new String[] {"Total Silence (DND)", "Silent (Except Alarms)", "Silent (Except Priority)"}) {
            assertEquals("Silent", activity.normalizeActionType(name));
            assertTrue(activity.isDndAction(name));
        }
        // Matching is case-sensitive. Lower-case "vibrate" counts as unknown and falls back to
        // Vibrate, and the lower-case DND name is not DND.
        assertEquals("Vibrate", activity.normalizeActionType("vibrate"));
        assertFalse(activity.isDndAction("total silence (dnd)"));
    }

    /**
     * Launches MainActivity through SystemPart and returns the created instance, ready for clicks.
     */
    MainActivity launch() {
        return system.launchMain(null).get();
    }

    /**
     * The container whose children are the place rows, in saved order.
     */
    static ViewGroup rows(MainActivity activity) {
        return (ViewGroup) activity.findViewById(R.id.content_main_vll_main);
    }

    static View row(MainActivity activity, int i) {
        return rows(activity).getChildAt(i);
    }

    /**
     * setChecked on this switch triggers the row's listener as a user tap would.
     */
    static Switch enabledSwitch(MainActivity activity, int i) {
        return (Switch) row(activity, i).findViewById(R.id.location_view_cb_enabled);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Pops the oldest unread started intent, or null when none is left, so every call consumes
     * one.
     */
    static Intent nextStarted() {
        return shadowOf(SystemPart.app()).getNextStartedActivity();
    }

    /** The intent a chooser offers. */
    static Intent chosen(Intent chooser) {
        // Fails the test unless the intent is a chooser, then returns the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
