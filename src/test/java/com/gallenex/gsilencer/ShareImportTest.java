/*
 * Drives MainActivity through SystemPart to check sharing and importing of places from end to end.
 * setUp starts each test from a fresh process with two saved places and DND policy access granted.
 * The tests then tap share rows or launch VIEW intents, and read back the chooser intents, the
 * written share files, the dialog fields, the rows on screen and the saved preference strings. A
 * link carries six path segments, with spaces turned into dots. A .gsl file has sections split by
 * "<<>>", each holding one field or, for all places, a "<>"-terminated list.
 */
package com.gallenex.gsilencer;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.gallenex.gsilencer.SystemPart.app;
import static com.gallenex.gsilencer.SystemPart.read;
import static com.gallenex.gsilencer.SystemPart.savePlaces;
import static com.gallenex.gsilencer.SystemPart.saved;
import static com.gallenex.gsilencer.SystemPart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 (share one place as a link or a .gsl file, share all places) and 9 (import a place link, a
 * maps link or a .gsl file), and the export and import formats they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {

    /**
     * One place in the single-place .gsl layout: seven sections joined by "<<>>" with no "<>"
     * terminators, used where only the file name decides the outcome.
     */
    static final String HOME = "Home<<>>My house<<>>12.97<<>>77.59<<>>75<<>>Vibrate<<>>Enabled";

    /**
     * JUnit makes a new instance per test, so each test gets its own table of started services.
     */
    private final SystemPart system = new SystemPart();

    @Before
    public void setUp() {
        // Must run first: it resets the app's static fields so nothing carries over from an
        // earlier test.
        SystemPart.newProcess();
        SystemPart.grantUserPermissions();
        // Granted by default; the DND tests turn it off themselves before launching.
        setPolicyAccess(true);
        // Two saved places, as saveLocations() writes them.
        savePlaces("Home<>My Office<>", "My house<>Main gate<>", "12.97<>13.01<>", "77.59<>77.61<>",
                "75<>120<>", "Vibrate<>Silent<>", "Enabled<>Disabled<>");
    }

    @Test
    public void sharesOnePlaceAsLinkOrFileAndAllPlacesFromTheMenu() throws Exception {
        // Row index 1 below is the second place, My Office, whose fields the expected link and
        // files carry.
        MainActivity activity = system.launchMain(null).get();

        share(activity, 1, R.id.location_share_options_dialog_tv_text_link);
        Intent send = sent("Share Location As link");
        assertEquals("text/plain", send.getType());
        // The link sits on its own line of the shared text; spaces in title and description become
        // dots, and the enabled state is left out.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nhttp://links.app.example/My.Office/Main.gate/13.01/77.61/120/Silent\n"));

        share(activity, 1, R.id.location_share_options_dialog_tv_file_attachment);
        // Unlike the link, the single-place file carries the enabled state as a seventh section.
        Uri one = send(sent("Email All Locations"), "GSilencer-My Office.gsl");
        assertEquals("My Office<<>>Main gate<<>>13.01<<>>77.61<<>>120<<>>Silent<<>>Disabled", read(one));

        shadowOf(activity).clickMenuItem(R.id.action_share_all_locations);
        settle();
        Uri all = send(sent("Share Locations As File"), "GSilencer-All-Locations.gsl");
        // The all-places file holds each saved preference string exactly as setUp wrote it, in
        // PLACE_KEYS order, between "<<>>" separators.
        assertEquals("Home<>My Office<><<>>My house<>Main gate<><<>>12.97<>13.01<><<>>77.59<>77.61<><<>>"
                + "75<>120<><<>>Vibrate<>Silent<><<>>Enabled<>Disabled<>", read(all));
    }

    @Test
    public void aPlaceLinkOpensThePrefilledAddDialogWhoseSaveAppendsThePlace() {
        // Dots in the link's path come back as spaces in the dialog fields.
        MainActivity activity = launchView("https://links.app.example/Gym/Near.the.park/12.9/77.5/50/Normal");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Gym|Near the park|12.9|77.5|50|Normal", fields(dialog));
        dialog.findViewById(R.id.add_location_tv_save_button).performClick();
        settle();

        // The place is appended after the two from setUp, and is saved Enabled because the link
        // has no enabled field.
        assertEquals("Home|My Office|Gym", rows(activity));
        assertEquals("Home<>My Office<>Gym<>", saved("key.tile"));
        assertEquals("My house<>Main gate<>Near the park<>", saved("key.description"));
        assertEquals("Vibrate<>Silent<>Normal<>", saved("key.alert.type"));
        assertEquals("Enabled<>Disabled<>Enabled<>", saved("key.enabled.status"));
    }

    @Test
    public void aGslFileAsksToImportAndAppendsItsPlaces() throws Exception {
        // Two places; Park has an empty description, which must survive as an empty entry between
        // "<>" separators.
        File file = write("Shared places.gsl", "Gym<>Park<><<>>Near the park<><><<>>12.9<>12.8<><<>>77.5<>77.4<><<>>"
                + "50<>200<><<>>Normal<>Vibrate<><<>>Enabled<>Disabled<>");
        // importFrom taps Import on the confirm dialog; the file's places are added after the two
        // from setUp rather than replacing them.
        MainActivity activity = importFrom(Uri.fromFile(file));

        assertEquals("Home|My Office|Gym|Park", rows(activity));
        assertEquals("Home<>My Office<>Gym<>Park<>", saved("key.tile"));
        assertEquals("My house<>Main gate<>Near the park<><>", saved("key.description"));
        assertEquals("75<>120<>50<>200<>", saved("key.radius"));
        assertEquals("Enabled<>Disabled<>Enabled<>Disabled<>", saved("key.enabled.status"));
    }

    // An import that stops for DND access keeps none of its rows, so the next save writes only
    // the places on screen; a file with fewer than seven sections shows the error.
    @Test
    public void aGslFileThatCannotBeImportedLeavesThePlacesAsTheyWere() throws Exception {
        // With access off, the DND action in the file stops the import after the confirm tap.
        setPolicyAccess(false);
        MainActivity activity = importFrom(Uri.fromFile(write("Quiet.gsl",
                "Library<><<>>Books<><<>>12.9<><<>>77.5<><<>>40<><<>>Total Silence (DND)<><<>>Enabled<>")));
        assertEquals("Please retry once you have given the permission.", ShadowToast.getTextOfLatestToast());
        // Toggling a switch makes the app save every place; had the stopped import kept its row,
        // Library would be written here too.
        MainScreenTest.enabledSwitch(activity, 1).setChecked(true);
        settle();
        assertEquals("Home<>My Office<>", saved("key.tile"));
        assertEquals("Enabled<>Enabled<>", saved("key.enabled.status"));

        // Only two sections, fewer than the seven a place needs.
        activity = importFrom(Uri.fromFile(write("Short.gsl", "Gym<><<>>Near the park<>")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error occurred while attempting to open the file"));
        assertEquals("Home|My Office", rows(activity));
    }

    @Test
    public void sharedPlacesOpenBackInTheAppAsTheSamePlaces() {
        MainActivity activity = system.launchMain(null).get();
        share(activity, 1, R.id.location_share_options_dialog_tv_text_link);
        // The link is the third line of the shared text.
        String link = sent("Share Location As link").getStringExtra(Intent.EXTRA_TEXT).split("\n")[2];
        shadowOf(activity).clickMenuItem(R.id.action_share_all_locations);
        settle();
        Uri all = send(sent("Share Locations As File"), "GSilencer-All-Locations.gsl");

        // Opening the link only prefills the add dialog and saves nothing, so the saved values
        // below come from the file import alone.
        launchView(link);
        assertEquals("My Office|Main gate|13.01|77.61|120|Silent", fields(ShadowDialog.getLatestDialog()));

        importFrom(all);
        // The all-places import appends both places again, duplicates included.
        assertEquals("Home<>My Office<>Home<>My Office<>", saved("key.tile"));
        assertEquals("12.97<>13.01<>12.97<>13.01<>", saved("key.latitude"));
        assertEquals("Vibrate<>Silent<>Vibrate<>Silent<>", saved("key.alert.type"));

        // Each launchView builds a new activity, so the share runs on the one
        // MainActivity.instance holds rather than a stale local.
        share(MainActivity.instance, 1, R.id.location_share_options_dialog_tv_file_attachment);
        Uri one = send(sent("Email All Locations"), "GSilencer-My Office.gsl");
        MainActivity last = importFrom(one);
        // Row 1 of the four rows is still My Office, so its file adds a fifth row that keeps its
        // Disabled state.
        assertEquals("Home|My Office|Home|My Office|My Office", rows(last));
        assertEquals("My house<>Main gate<>My house<>Main gate<>Main gate<>", saved("key.description"));
        assertEquals("77.59<>77.61<>77.59<>77.61<>77.61<>", saved("key.longitude"));
        assertEquals("75<>120<>75<>120<>120<>", saved("key.radius"));
        assertEquals("Enabled<>Disabled<>Enabled<>Disabled<>Disabled<>", saved("key.enabled.status"));
    }

    @Test
    public void aMapsLinkOpensTheAddDialogWithItsPointAndTheDefaults() {
        launchView("https://maps.google.com/maps?q=loc:12.9716,77.5946(Office)");

        // A maps link gives only a label and a point: the description falls back to
        // Build.MANUFACTURER, and radius and action to 75 and Vibrate.
        assertEquals("Office|" + android.os.Build.MANUFACTURER + "|12.9716|77.5946|75|Vibrate",
                fields(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aDndActionInALinkNeedsNotificationPolicyAccess() {
        setPolicyAccess(false);
        // The dotted last segment stands for the DND action, which needs notification policy
        // access before the add dialog may open.
        String link = "https://links.app.example/Library/Quiet.room/12.9/77.5/40/Total.Silence.(DND)";
        MainActivity activity = launchView(link);

        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("need Do Not Disturb access"));
        // Checks every dialog shown, not only the latest, so an add dialog hidden behind the
        // warning still fails.
        assertNoDialogWith(R.id.add_location_et_title);
        assertEquals("Home|My Office", rows(activity));

        setPolicyAccess(true);
        launchView(link);
        // With access granted, the same link reaches the add dialog.
        assertEquals("Library|Quiet room|12.9|77.5|40|Total Silence (DND)", fields(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void filesWithoutTheGslExtensionAreRefused() throws Exception {
        // A .txt extension gets the unsupported-type toast.
        launchView(Uri.fromFile(write("places.txt", HOME)).toString());
        assertEquals("File not supported!\n\nOnly files with '*.gsl' is handled by GPS-Silencer", ShadowToast.getTextOfLatestToast());

        // A name with no extension at all gets a different toast.
        launchView(Uri.fromFile(write("places", HOME)).toString());
        assertEquals("File not supported! #1", ShadowToast.getTextOfLatestToast());

        // Neither file reaches the import confirm dialog.
        assertNoDialogWith(R.id.confirm_import_location_tv_import);
    }

    // --- helpers ---

    private static void setPolicyAccess(boolean granted) {
        // Sets what NotificationManager reports for DND policy access, which the next launch
        // reads.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(granted);
    }

    /** Opens the app with a VIEW intent, as a browser, a file manager or a mail app does. */
    private MainActivity launchView(String uri) {
        // Goes through launchMain, so any service the launch starts also runs.
        MainActivity activity = system.launchMain(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
        settle();
        return activity;
    }

    /** Opens the shared file in the app and confirms the import. */
    private MainActivity importFrom(Uri uri) {
        MainActivity activity = launchView(uri.toString());
        // Expects the import confirm dialog to be the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_import_location_tv_import).performClick();
        settle();
        return activity;
    }

    /** Taps Share on a row, then one of the share options. */
    private static void share(MainActivity activity, int row, int option) {
        // Row indexes count from the first place, in the same container rows() reads.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.content_main_vll_main);
        rows.getChildAt(row).findViewById(R.id.location_view_tv_share_button).performClick();
        // The share button opens the options dialog; option is the id of the link or the file
        // choice in it.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        settle();
    }

    /** The ACTION_SEND intent inside the chooser the app started. */
    private static Intent sent(String chooserTitle) {
        // Takes the next started activity off Robolectric's queue, so each call consumes one
        // share.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The attached content URI, checked against the file the app wrote in its share folder. */
    private static Uri send(Intent send, String fileName) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The app hands the file out through its own content provider authority, under the bare
        // file name.
        assertEquals("content://com.gallenex.gsilencer.provider/" + fileName, uri.toString());
        // The same name must also exist as a file in the app's share folder under Documents.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "GSilencer/tmp");
        assertTrue(new File(dir, fileName).isFile());
        return uri;
    }

    private static File write(String name, String content) throws Exception {
        // Placed under Download on external storage; callers open it by Uri.fromFile, as a file
        // manager would.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        // The folder may not exist yet in fresh test storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    private static String rows(MainActivity activity) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.content_main_vll_main);
        StringBuilder titles = new StringBuilder();
        // Titles in screen order joined by "|", e.g. "Home|My Office" for the two places of setUp.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.append(i == 0 ? "" : "|").append(((TextView) rows.getChildAt(i).findViewById(R.id.location_view_tv_title)).getText());
        }
        return titles.toString();
    }

    /** The add dialog's fields: title, description, latitude, longitude, radius, action. */
    private static String fields(Dialog dialog) {
        int[] ids = {R.id.add_location_et_title, R.id.add_location_et_description, R.id.add_location_et_latitude,
                R.id.add_location_et_longitude, R.id.add_location_et_radius, R.id.add_location_et_action};
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            EditText field = (EditText) dialog.findViewById(id);
            // A missing field means the latest dialog is another one, such as the DND warning.
            assertNotNull("not the add dialog", field);
            text.append(text.length() == 0 ? "" : "|").append(field.getText());
        }
        return text.toString();
    }

    private static void assertNoDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(viewId));
        }
    }

    /** All the text a dialog shows. */
    private static String texts(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // Starts from the decor view, so the title and buttons are collected as well as the
        // content.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Depth first: a TextView's text, EditText included, is added with a newline, then a
        // ViewGroup's children in order.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
