/*
 * Exercises the add dialog's coordinates chooser and the map screens through the real UI.
 * launchAndOpenAddDialog opens the add dialog from the main screen's fab, and tapChooser taps its
 * latitude field and then one chooser item; each test drives whatever that item opens. Activities
 * that get started are caught with nextStarted and built by hand, and their results come back
 * through receiveResult or the add dialog's fields. Map state is checked by reading the markers
 * and circles lists out of the map object reflectively. The last test checks GpsService's accuracy
 * comment and colour against a target radius.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 (coordinates chooser of the add dialog: manual entry, read from GPS, place picker,
 * correct on map) and 7 (a place on the map), and GpsService's accuracy bands.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesAndMapsTest {

    /**
     * Supplies the app's side of the run, such as launchMain, runStartedServices and
     * started-activity lookup.
     */
    private final SystemPart system = new SystemPart();
    private MainActivity main;
    /**
     * Set by launchAndOpenAddDialog; the chooser results are read back from its latitude,
     * longitude and radius fields.
     */
    private Dialog addDialog;

    @Before
    public void resetStatics() {
        SystemPart.newProcess();
        SystemPart.grantUserPermissions();
    }

    @Test
    public void manualEntryNeedsBothNumbersAndFillsTheAddDialog() {
        Dialog manual = choose(R.id.geocoord_more_menus_tv_manual_entry);
        EditText latitude = (EditText) manual.findViewById(R.id.geocoord_manual_entry_et_latitude);
        EditText longitude = (EditText) manual.findViewById(R.id.geocoord_manual_entry_et_longitude);
        View use = manual.findViewById(R.id.geocoord_manual_entry_tv_use_button);

        // "1.2.3" does not parse, yet Use is enabled once both fields are non-empty; the bad value
        // is caught only on click.
        latitude.setText("1.2.3");
        assertFalse(use.isEnabled());
        longitude.setText("20.5");
        assertTrue(use.isEnabled());
        use.performClick();
        SystemPart.settle();
        assertEquals("Error occurred while reading the user entered coordinates.", ShadowToast.getTextOfLatestToast());
        // After the error the manual dialog stays open so the entry can be corrected.
        assertTrue(manual.isShowing());

        latitude.setText("10.25");
        use.performClick();
        // A valid pair closes the dialog and copies both strings, unchanged, into the add dialog.
        assertFalse(manual.isShowing());
        assertEquals("10.25", text(addDialog, R.id.add_location_et_latitude));
        assertEquals("20.5", text(addDialog, R.id.add_location_et_longitude));
    }

    @Test
    public void readFromGpsShowsTheStatusAndFillsTheFixAfterASatelliteFix() {
        Dialog read = choose(R.id.geocoord_more_menus_tv_readfrom_gps);
        // Read now starts GpsService; runStartedServices runs it, and it shows the real-time
        // status dialog.
        read.findViewById(R.id.geocoord_read_gps_tv_readnow).performClick();
        system.runStartedServices();
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertNotNull(status.findViewById(R.id.gps_real_time_status_dialog_tv_message));

        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A fix that arrives before any satellite status is not taken, so the status dialog stays
        // open.
        shadowOf(locationManager).simulateLocation(location(1, 2, 3f));
        SystemPart.advance(1500);
        assertTrue(status.isShowing());
        // With one satellite in use, the next fix is taken: the dialog closes and GpsService stops
        // itself.
        shadowOf(locationManager).simulateGnssStatus(SystemPart.oneSatellite(true));
        shadowOf(locationManager).simulateLocation(location(12.5, 77.25, 5f));
        SystemPart.advance(1500);

        assertEquals("Receiving real-time GPS Data.\nSatellites In View: 1\nSatellites In Use: 1",
                text(status, R.id.gps_real_time_status_dialog_tv_message));
        assertFalse(status.isShowing());
        assertEquals("12.5", text(read, R.id.geocoord_read_gps_et_latitude));
        assertEquals("77.25", text(read, R.id.geocoord_read_gps_et_longitude));
        // An accuracy of 5 m falls in the top band, hence "Excellent!".
        assertEquals("5.0 Meters", text(read, R.id.geocoord_read_gps_tv_accuracy));
        assertEquals("Excellent!\nProceed with the 'Use' Button", text(read, R.id.geocoord_read_gps_tv_comment));
        assertTrue(shadowOf(GpsService.instance).isStoppedBySelf());

        read.findViewById(R.id.geocoord_read_gps_tv_use_button).performClick();
        assertEquals("12.5", text(addDialog, R.id.add_location_et_latitude));
        assertEquals("77.25", text(addDialog, R.id.add_location_et_longitude));
    }

    @Test
    public void placePickerOpensAroundTheCurrentPointAndItsResultFillsTheFields() {
        launchAndOpenAddDialog();
        ((EditText) addDialog.findViewById(R.id.add_location_et_latitude)).setText("10.0");
        ((EditText) addDialog.findViewById(R.id.add_location_et_longitude)).setText("20.0");
        // The add dialog already holds 10.0, 20.0, which the picker should open on.
        tapChooser(R.id.geocoord_more_menus_tv_pickfrom_maps);

        Intent pickerIntent = nextStarted(PlacePickerActivity.class);
        // Built with the started intent, so the picker gets the point that the main screen put
        // into it.
        Activity picker = Robolectric.buildActivity(PlacePickerActivity.class, pickerIntent).setup().get();
        // Picker fields are found by child position: 1 is latitude, 2 is longitude, 3 is the
        // button that returns the result.
        ViewGroup fields = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        EditText pickerLatitude = (EditText) fields.getChildAt(1);
        EditText pickerLongitude = (EditText) fields.getChildAt(2);
        assertEquals(10.0, Double.parseDouble(pickerLatitude.getText().toString()), 1e-9);
        assertEquals(20.0, Double.parseDouble(pickerLongitude.getText().toString()), 1e-9);

        pickerLatitude.setText("10.5");
        pickerLongitude.setText("-20.75");
        fields.getChildAt(3).performClick();
        assertTrue(picker.isFinishing());
        // The picker was built on its own, so its result code and intent are handed to main by
        // hand.
        shadowOf(main).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals("10.5", text(addDialog, R.id.add_location_et_latitude));
        assertEquals("-20.75", text(addDialog, R.id.add_location_et_longitude));

        // A latitude that does not parse opens the picker on its own default area.
        ((EditText) addDialog.findViewById(R.id.add_location_et_latitude)).setText("10.5N");
        tapChooser(R.id.geocoord_more_menus_tv_pickfrom_maps);
        // nextStarted fails the test unless the picker is still started.
        nextStarted(PlacePickerActivity.class);
    }

    @Test
    public void correctOnMapMovesTheCentreRedrawsTheRadiusAndCopiesBackOnYes() {
        launchAndOpenAddDialog();
        ((EditText) addDialog.findViewById(R.id.add_location_et_latitude)).setText("48.0");
        ((EditText) addDialog.findViewById(R.id.add_location_et_longitude)).setText("11.0");
        ((EditText) addDialog.findViewById(R.id.add_location_et_radius)).setText("100");
        tapChooser(R.id.geocoord_more_menus_tv_correct_using_maps);

        // Started with the add dialog's 48.0, 11.0 and a radius of 100.
        CorrectWithGoogleMapsActivity editor = Robolectric.buildActivity(CorrectWithGoogleMapsActivity.class,
                nextStarted(CorrectWithGoogleMapsActivity.class)).setup().get();
        SystemPart.settle();
        assertEquals("100", ((EditText) editor.findViewById(R.id.activity_correct_using_google_maps_et_radius)).getText().toString());
        // Exactly one circle, for the radius around the centre.
        List<Object> circles = ReflectionHelpers.getField(editor.googleMap, "circles");
        assertEquals(1, circles.size());

        View mapView = editor.getSupportFragmentManager().findFragmentById(R.id.google_maps_fragment).getView();
        // A tap 100 px right of the map's centre moves only the longitude east; latitude stays
        // 48.0.
        tapAt(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
        assertEquals(48.0, CorrectWithGoogleMapsActivity.centerLatitude, 1e-6);
        assertTrue(CorrectWithGoogleMapsActivity.centerLongitude > 11.0);

        ((EditText) editor.findViewById(R.id.activity_correct_using_google_maps_et_radius)).setText("150");
        // Changing the radius replaces the circle rather than adding one: still one circle, now
        // 150 m, centred on the moved point.
        circles = ReflectionHelpers.getField(editor.googleMap, "circles");
        assertEquals(1, circles.size());
        assertEquals(150.0, (double) ReflectionHelpers.getField(circles.get(0), "radius"), 0);
        LatLng centre = ReflectionHelpers.getField(circles.get(0), "center");
        assertEquals(CorrectWithGoogleMapsActivity.centerLongitude, centre.longitude, 0);

        // Back does not finish at once; it asks first through an exit dialog.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        Dialog exit = ShadowDialog.getLatestDialog();
        // Yes finishes the editor and copies the moved centre, as String.valueOf text, and the new
        // radius into the add dialog.
        exit.findViewById(R.id.exit_from_edit_map_dialog_tv_yes).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(String.valueOf(CorrectWithGoogleMapsActivity.centerLatitude), text(addDialog, R.id.add_location_et_latitude));
        assertEquals(String.valueOf(CorrectWithGoogleMapsActivity.centerLongitude), text(addDialog, R.id.add_location_et_longitude));
        assertEquals("150", text(addDialog, R.id.add_location_et_radius));
    }

    @Test
    public void mapShowsThePlaceAndTheOthersAndKeepsTheMapType() {
        // Two disabled places, Home and Office, stored as "<>"-ended fields in PLACE_KEYS order.
        SystemPart.savePlaces("Home<>Office<>", "h<>o<>", "12.5<>12.6<>", "77.5<>77.6<>", "100<>50<>",
                "Vibrate<>Silent<>", "Disabled<>Disabled<>");
        main = system.launchMain(null).get();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.content_main_vll_main);
        // Opens the map for the first row, Home.
        rows.getChildAt(0).findViewById(R.id.location_view_tv_map_view).performClick();

        Intent mapIntent = nextStarted(GoogleMapsActivity.class);
        GoogleMapsActivity map = Robolectric.buildActivity(GoogleMapsActivity.class, mapIntent).setup().get();
        SystemPart.settle();
        List<Object> markers = ReflectionHelpers.getField(map.googleMap, "markers");
        List<Object> circles = ReflectionHelpers.getField(map.googleMap, "circles");
        // Markers are Home and then Office. The circles are Home's 100 m, a 25 m one, and Office's
        // 50 m: three circles for two markers.
        assertEquals("Home", ReflectionHelpers.getField(markers.get(0), "title"));
        assertEquals("100 Meters", ReflectionHelpers.getField(markers.get(0), "snippet"));
        assertEquals("Office", ReflectionHelpers.getField(markers.get(1), "title"));
        assertEquals(2, markers.size());
        assertEquals(100.0, (double) ReflectionHelpers.getField(circles.get(0), "radius"), 0);
        assertEquals(25.0, (double) ReflectionHelpers.getField(circles.get(1), "radius"), 0);
        assertEquals(50.0, (double) ReflectionHelpers.getField(circles.get(2), "radius"), 0);
        // Hybrid is the map type when none has been stored.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.googleMap.getMapType());

        map.findViewById(R.id.activity_google_maps_satellite_button_tv).performClick();
        SystemPart.settle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.googleMap.getMapType());
        // The chosen type is stored under "map_type" in the "map_settigns" preferences, so it
        // outlives the screen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, main.getSharedPreferences("map_settigns", 0).getInt("map_type", 0));

        map.finish();
        // A second map screen from the same intent reads the stored type back.
        GoogleMapsActivity again = Robolectric.buildActivity(GoogleMapsActivity.class, mapIntent).setup().get();
        SystemPart.settle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.googleMap.getMapType());
    }

    // A place without coordinates opens the map with no target: a fix draws "Me" and the other
    // places, and no target at 0, 0. A fix posted from another thread as the map closes is dropped.
    @Test
    public void fixesRedrawTheMapWithoutATargetAtZeroAndStopWhenItCloses() throws Exception {
        // Home has empty latitude and longitude, so its map opens without a target.
        SystemPart.savePlaces("Home<>Office<>", "h<>o<>", "<>12.6<>", "<>77.6<>", "100<>50<>",
                "Vibrate<>Silent<>", "Disabled<>Disabled<>");
        main = system.launchMain(null).get();
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.content_main_vll_main);
        rows.getChildAt(0).findViewById(R.id.location_view_tv_map_view).performClick();
        ActivityController<GoogleMapsActivity> map = Robolectric.buildActivity(GoogleMapsActivity.class,
                nextStarted(GoogleMapsActivity.class)).setup();
        SystemPart.settle();

        // Called on the test thread: "Me" is drawn at the fix and Office is drawn, but no Home
        // marker sits at 0, 0, and only one circle is drawn.
        GoogleMapsActivity.updateLocation(location(12.5, 77.5, 5));
        List<Object> markers = ReflectionHelpers.getField(map.get().googleMap, "markers");
        List<Object> circles = ReflectionHelpers.getField(map.get().googleMap, "circles");
        assertEquals(2, markers.size());
        assertEquals("Me", ReflectionHelpers.getField(markers.get(0), "title"));
        assertEquals("Office", ReflectionHelpers.getField(markers.get(1), "title"));
        assertEquals(1, circles.size());

        // Runs on another thread just before the map is destroyed. settle then runs whatever
        // reached the main thread, and the test passes only if nothing throws after destroy.
        Thread service = new Thread(() -> GoogleMapsActivity.updateLocation(location(12.51, 77.5, 5)));
        service.start();
        service.join();
        map.destroy();
        SystemPart.settle();
    }

    @Test
    public void accuracyBandsFollowTheTargetRadius() {
        GpsService service = Robolectric.buildService(GpsService.class).get();
        // Each row holds an accuracy, the band word expected for a 75 m target, and the colour.
        // The edges show that 8.9 m is "Excellent!" while 9 m is already "Very Good!".
        Object[][] bands = {
                {8.9f, "Excellent!", 0xff154412}, {9f, "Very Good!", 0xff154412},
                {15f, "Good!", 0xff154412}, {18f, "Not bad!", 0xff99621B},
                {25f, "Bad!", 0xfffbb320}, {37f, "Very Bad!", 0xffC5020D},
                {75.1f, "Extremely Bad!", 0xffC5020D}};
        for (Object[] band : bands) {
            service.currentLocation = location(0, 0, (Float) band[0]);
            // The comment is the band word, a newline, and then further text.
            assertTrue(band[0] + "m", service.getAccuracyComment(75).startsWith((String) band[1] + "\n"));
            assertEquals(band[0] + "m", (int) (Integer) band[2], service.getAccuracyColor(75));
        }
        // The bands scale with the radius: 0.5 m is "Excellent!" for 150 m but only "Very Good!"
        // for 7 m.
        service.currentLocation = location(0, 0, 0.5f);
        assertTrue(service.getAccuracyComment(150).startsWith("Excellent!"));
        assertTrue(service.getAccuracyComment(7).startsWith("Very Good!"));
    }

    private Dialog choose(int chooserItem) {
        launchAndOpenAddDialog();
        return tapChooser(chooserItem);
    }

    private void launchAndOpenAddDialog() {
        main = system.launchMain(null).get();
        main.findViewById(R.id.fab).performClick();
        SystemPart.settle();
        addDialog = ShadowDialog.getLatestDialog();
    }

    /** Taps the add dialog's latitude field, then the given item of the coordinates chooser. */
    private Dialog tapChooser(int chooserItem) {
        // Tapping the latitude field is what opens the chooser. It must close once an item is
        // chosen, so the latest dialog is then the one that the item opened.
        addDialog.findViewById(R.id.add_location_et_latitude).performClick();
        SystemPart.settle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(chooserItem).performClick();
        SystemPart.settle();
        assertFalse(chooser.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(Class<? extends Activity> cls) {
        // Fails the test when cls was not started; otherwise returns the intent to build the
        // activity with.
        Intent intent = SystemPart.nextStartedActivity(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        return intent;
    }

    private static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down event carries the position and performClick fires the click; no up event is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.performClick();
    }

    private static Location location(double latitude, double longitude, float accuracy) {
        // A fix with speed 0 and the current time.
        return SystemPart.fix(latitude, longitude, accuracy, 0f, System.currentTimeMillis());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
