/*
 * Drives MainService end to end under Robolectric. Each test stores places and settings, starts
 * the app by launch or boot, and then feeds fixes through fix(). fix() fires the watchdog alarm,
 * runs the started services, waits until a GPS request exists, and only then simulates a location
 * north of LAT, LNG. Results are read from the ringer mode, the interruption filter, the message
 * notification and the main screen's status text. setUp rebuilds process state and permissions
 * before every test.
 */
package com.gallenex.gsilencer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import static com.gallenex.gsilencer.SystemPart.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto-silence and the rules MainService's entering and leaving rest on. The system's
 * part is played as on a device: the watchdog is started (launch or boot), its alarm wakes
 * MainService's GPS flow before each fix, and fixes and GPS status come from the LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSilenceTest {

    /**
     * Every place sits exactly here and fixes move only north, so a fix's distance from a place is
     * simply its metersNorth.
     */
    static final double LAT = 40.0, LNG = 20.0;
    /** Metres in one degree of latitude near LAT. */
    static final double METERS_PER_DEGREE = 111035;

    final SystemPart system = new SystemPart();
    AudioManager audio;
    NotificationManager notifications;
    LocationManager locations;

    @Before
    public void setUp() {
        SystemPart.newProcess();
        SystemPart.grantUserPermissions();
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void enteringAPlaceAppliesItsActionAndLeavingRestoresTheSavedMode() {
        // Revert is on, so leaving restores the vibrate mode saved on entry rather than clearing
        // to normal.
        setting(SettingsActivity.revertToPreviousKey, true);
        // Granted so that the app may change the ringer and interruption state.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        savePlaces(place("Library", 100, "Silent", true));
        MainActivity activity = system.launchMain(null).get();
        // Satellites in use mark the following fixes as satellite fixes, so one accurate fix is
        // enough to enter.
        satellitesInFix(true);

        // 50 m north is well inside the 100 m radius.
        fix(50, 10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Silent Mode Activated", messageNotification());
        assertEquals("'Silent' mode is Active", status(activity));

        // About 399 m beyond the edge, and an accuracy of 10 is below 399 / 8, so the leave is
        // accepted.
        fix(500, 10, 0);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("Mode Reverted", messageNotification());
        // An empty status means that no place is active.
        assertEquals("", status(activity));
    }

    @Test
    public void dndActionSetsTheInterruptionFilterAndLeavingRestoresTheSavedOne() {
        setting(SettingsActivity.revertToPreviousKey, true);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        savePlaces(place("Theatre", 100, "Total Silence (DND)", true));
        // Boot rather than launch: the watchdog starts MainService without any main screen.
        boot();

        fix(50, 10, 0);
        // Entering the DND place sets the filter to none, whatever it was before.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        fix(500, 10, 0);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void onlyEnabledPlacesWhoseRadiusHoldsTheFixAreEntered() {
        savePlaces(place("Office", 100, "Silent", true), place("Gym", 300, "Vibrate", false));
        boot();

        // Only Gym's 300 m radius holds 150 m, and Gym is disabled.
        fix(150, 10, 0); // inside the disabled place only
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        fix(110, 10, 0); // just outside the radius
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        fix(90, 10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void strictAccuracyNeedsTheAccuracyWithinTheRadius() {
        // With strict accuracy, a fix counts only when its accuracy is within the place's radius:
        // 150 > 100 is rejected, 80 is accepted.
        setting(SettingsActivity.accuracyKey, true);
        savePlaces(place("Office", 100, "Silent", true));
        boot();

        fix(50, 150, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        fix(50, 80, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void fixesAtOrAboveTheSpeedLimitsCountAsOutside() {
        savePlaces(place("Office", 100, "Silent", true));
        boot();

        // 25 km/h becomes about 6.94 m/s in fix(), which is at or above the 20 km/h limit.
        fix(50, 10, 25); // the 20 km/h limit is on by default
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // With the 20 km/h limit off, 45 km/h is still above the 40 km/h limit, while 25 km/h now
        // enters.
        setting(SettingsActivity.ignore20kphKey, false);
        fix(50, 10, 45); // the 40 km/h limit still holds
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        fix(50, 10, 25);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void faultyDeactivationGuardLeavesOnlyOnAFixWithinAnEighthOfTheDistanceToTheEdge() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        savePlaces(place("Office", 100, "Silent", true));
        boot();
        fix(50, 10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        fix(500, 80, 0); // 399 m from the edge: 80 m is not below 399 / 8
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // 30 is below 399 / 8 ≈ 49.9, so this fix leaves.
        fix(500, 30, 0);
        // Without the revert setting, leaving clears to normal rather than the vibrate saved.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void faultyActivationGuardKeepsThePlaceUntilTheAccuracyBeatsTheDistanceToTheEdge() {
        // With the deactivation guard off, only the activation guard stands between a fix and
        // leaving.
        setting(SettingsActivity.pfDeactivationKey, false);
        savePlaces(place("Office", 100, "Silent", true));
        boot();
        fix(50, 10, 0);

        fix(150, 60, 0); // 49 m from the edge: the core does not run
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        fix(300, 60, 0); // 199 m from the edge; without the other guard, accuracy below the radius leaves
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void fixesWithoutSatellitesEnterOnASecondFixUnlessAccurate() {
        savePlaces(place("Office", 100, "Silent", true));
        boot();
        // From here on, fixes are reported without satellites in use.
        satellitesInFix(false);

        fix(20, 90, 0); // 80 m inside the edge: a worse accuracy is no fix
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        fix(20, 50, 0); // not below half of 80: only noted
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The same fix seen a second time enters: a non-satellite fix that is not accurate enough
        // needs this repeat.
        fix(20, 50, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    // Launched indoors: past the stale-status limit MainService drops its updates and status listener.
    @Test
    public void afterTheStaleStatusLimitANewStartListensToTheGpsStatusAgain() {
        // Gives the watchdog's accelerometer receiver a sensor to register.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        savePlaces(place("Library", 100, "Silent", true));
        system.launchMain(null);
        new WatchDogService.AlarmAccelerometer().onReceive(app(), new Intent()); // the watchdog's sensor registers
        SystemPart.settle();
        SystemPart.gpsStatusWithoutFix(); // MainService then removes its updates

        // A later alarm plus runStartedServices is the new start. The status listener must be back
        // for the satellite fix below to take effect.
        new WatchDogService.Alarm().onReceive(app(), new Intent());
        system.runStartedServices();
        satellitesInFix(true);
        fix(50, 10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // 2500 m out with accuracy 5 passes either leaving guard.
        fix(2500, 5, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void afterAFailedPlayServicesConnectionTheNextStartConnectsAgain() {
        // Built and created directly, with no watchdog, so only the Play services connection path
        // is exercised.
        ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
        main.get().startGpsFlowIfPossible();
        main.get().googleApiClient.disconnect(); // Play services fails the attempt
        main.get().onConnectionFailed(new ConnectionResult());

        main.startCommand(0, 1); // the watchdog starts the GPS flow again
        // A non-empty GPS request list shows that the start command asked for updates again.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void theStaticRestoreWithoutTheServiceClearsTheDndFlag() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Set by hand, as if a DND place had been applied before.
        setting(MainService.dndAppliedKey, true);
        // Called statically with only the application context; no MainService instance exists
        // here.
        MainService.restoreInterruptionFilterStatic(app());
        SystemPart.settle();
        assertFalse(MainService.isDndAppliedFlagSet(app()));
    }

    // --- the system's part and what the user sees

    static String[] place(String title, int radius, String action, boolean enabled) {
        // The field order must match SystemPart.PLACE_KEYS: title, an empty second field,
        // latitude, longitude, radius, action, and Enabled or Disabled.
        return new String[] {title, "", String.valueOf(LAT), String.valueOf(LNG), String.valueOf(radius), action,
                enabled ? "Enabled" : "Disabled"};
    }

    /** Saves the places as the app stores them: each field a "<>"-ended list in l.d.p.name. */
    static void savePlaces(String[]... places) {
        // One string per key, and place i is the i-th "<>"-ended segment of each string; e.g.
        // Office and Gym give the titles "Office<>Gym<>".
        String[] fields = new String[SystemPart.PLACE_KEYS.length];
        for (int field = 0; field < fields.length; field++) {
            StringBuilder value = new StringBuilder();
            for (String[] place : places) {
                value.append(place[field]).append("<>");
            }
            fields[field] = value.toString();
        }
        SystemPart.savePlaces(fields);
    }

    static void setting(String key, boolean value) {
        // commit writes synchronously; settle then lets anything that reacts to the change run
        // before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
        SystemPart.settle();
    }

    /** The boot broadcast starts the watchdog, which starts MainService; the GPS reports a satellite fix. */
    void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast alone only queues the watchdog; runStartedServices runs it and the
        // MainService it starts.
        system.runStartedServices();
        satellitesInFix(true);
    }

    void satellitesInFix(boolean used) {
        shadowOf(locations).simulateGnssStatus(SystemPart.oneSatellite(used)); // ShadowDeviceLocationManager tells MainService
        SystemPart.settle();
    }

    /** The watchdog's alarm wakes MainService's GPS flow; then a fix arrives the given metres north of the places. */
    void fix(double metersNorth, float accuracy, float kph) {
        new WatchDogService.Alarm().onReceive(app(), new Intent());
        system.runStartedServices();
        // Bounded at 20 rounds so that a flow that never requests updates fails at the assertions
        // instead of looping. The location is simulated only after a GPS request exists.
        for (int i = 0; i < 20 && shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            SystemPart.settle(); // the watchdog's thread has MainService request updates again
        }
        // Speed goes from km/h to m/s by dividing by 3.6, since Location speed is in m/s.
        shadowOf(locations).simulateLocation(SystemPart.fix(LAT + metersNorth / METERS_PER_DEGREE, LNG, accuracy,
                kph / 3.6f, System.currentTimeMillis()));
        // One second passes so the fix is handled before the next assertion or fix.
        SystemPart.advance(1000);
    }

    String messageNotification() {
        return SystemPart.messageText(shadowOf(notifications).getNotification(62791));
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.location_view_tv_current_status)).getText().toString();
    }
}
