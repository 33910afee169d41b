/*
 * Drives the app's real classes under Robolectric to check walk and travel mode, the watchdog's
 * alarm delays, the GPS-off and GPS-interrupted paths, the permission prompts and service
 * restarts. Each test starts from fresh app statics and then feeds in fixes, accelerometer
 * samples, alarms and broadcasts. It calls settle() and system.runStartedServices() so that queued
 * work and the services the app started actually run before the asserts. Time moves only through
 * advance(), so each timer is probed at its exact limit and again one millisecond past it. An
 * alarm delay is read back as the alarm's trigger time minus now().
 */
package com.gallenex.gsilencer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.gallenex.gsilencer.SystemPart.advance;
import static com.gallenex.gsilencer.SystemPart.app;
import static com.gallenex.gsilencer.SystemPart.messageText;
import static com.gallenex.gsilencer.SystemPart.nextStartedActivity;
import static com.gallenex.gsilencer.SystemPart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12-15: walk and travel mode, the watchdog's power saver alarms, GPS off and interrupted,
 * and the permission prompts; with the rules they rest on. The app's package is instrumented so
 * that its System.currentTimeMillis() follows Robolectric's clock, which advance() moves: the
 * app's timers (walk, travel, the GPS dialog's minute, the alarms) run on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gallenex.gsilencer")
public class WatchDogTest {

    /**
     * Needed for launchMain and runStartedServices; the static helpers of SystemPart are imported
     * instead.
     */
    private final SystemPart system = new SystemPart();
    /**
     * These are the default preferences the app reads, so a commit here is what the app sees on
     * its next read.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Its shadow keeps posted notifications by id and holds the policy access grant used below.
     */
    private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Its shadow switches providers on and off and delivers simulated fixes to the app's
     * registered listeners.
     */
    private final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    /**
     * Its shadow lists and fires scheduled alarms; alarm() and fire() rely on it.
     */
    private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

    /** The app keeps its state in statics, which Robolectric does not reset between tests. */
    @Before
    public void resetAppStatics() {
        // Without this, MainService.instance, the mode flags and the watchdog delay carry over
        // between tests, so asserts such as assertNull(MainService.instance) would depend on test
        // order.
        SystemPart.newProcess();
    }

    // ---- Walk mode and travel mode ----

    @Test
    public void walkModeTurnsOnWhileWalkingAndIsDeactivatedFromItsScreen() {
        // Without the permissions, a launch leads to the permission request instead (see
        // missingLocationPermissionsOpenThePermissionRequest).
        SystemPart.grantUserPermissions();
        // No place is saved, so the next assert shows that walk mode alone is enough to start
        // MainService.
        settings.edit().putBoolean(SettingsActivity.walkingModeKey, true).commit();
        system.launchMain(null);
        assertNotNull("walk mode starts MainService without places", MainService.instance);

        // Two fixes at 1.5 m/s (5.4 km/h) 21000 ms apart: the first starts the walk timer, and the
        // second is past 20 s, so it turns walk mode on.
        walkAt(1.5f);
        advance(21000);
        walkAt(1.5f);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The deactivation below updates this same id 62791, so the later lookup finds the new
        // text.
        Notification message = notification(62791);
        assertEquals("Walk Mode Activated", messageText(message));

        // Tapping the message opens the main screen, which leads on to the walk/travel screen.
        Robolectric.buildActivity(MainActivity.class, shadowOf(message.contentIntent).getSavedIntent()).setup();
        Intent walkTravel = nextStartedActivity(WalkTravelActivity.class);
        assertNotNull(walkTravel);
        WalkTravelActivity screen = Robolectric.buildActivity(WalkTravelActivity.class, walkTravel).setup().get();
        assertEquals("Walk Mode is Active.", ((TextView) screen.findViewById(R.id.walk_travel_tv_message)).getText().toString());
        screen.findViewById(R.id.walk_travel_tv_deactivate_button).performClick();
        // Runs any service the click started, so the ringer and message checks come after that
        // work.
        system.runStartedServices();

        assertTrue(screen.isFinishing());
        assertFalse(MainService.walkModeActive);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("Walk Mode Deactivated.", messageText(notification(62791)));
    }

    @Test
    public void walkTimers_onAfterMoreThan20sAtWalkingSpeed_offAfterMoreThan60sOutsideIt() {
        // Calls processWalkingMode directly on a created service, so no location manager or screen
        // is involved and each threshold can be hit to the millisecond.
        MainService service = createMainService();
        // Walk mode is switched on through the static the check reads, not through the settings.
        MainActivity.enableWalkingMode = true;

        walkAt(service, 4.2f); // 15.1 km/h: not walking, no timer
        advance(30000);
        walkAt(service, 4.2f);
        assertFalse(MainService.walkModeActive);

        // 1.5 m/s is 5.4 km/h, a walking speed: the first fix starts the timer and the second
        // comes exactly 20000 ms later, which must not yet switch the mode.
        walkAt(service, 1.5f);
        advance(20000);
        walkAt(service, 1.5f);
        assertFalse("20 s is not enough", MainService.walkModeActive);
        // One more millisecond makes 20001 ms, past the strict limit, so walk mode turns on and
        // the ringer goes to vibrate.
        advance(1);
        walkAt(service, 1.5f);
        assertTrue(MainService.walkModeActive);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // Speed 0 is outside the walking range and starts the off timer: at 60000 ms the mode
        // stays on, and at 60001 ms it ends and the normal ringer is restored.
        walkAt(service, 0f);
        advance(60000);
        walkAt(service, 0f);
        assertTrue("60 s is not enough", MainService.walkModeActive);
        advance(1);
        walkAt(service, 0f);
        assertFalse(MainService.walkModeActive);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // With the accelerometer running, a walking speed without steps starts nothing.
        WatchDogService.sensorRegistered = true;
        WatchDogService.accelerationDelta = 2f;
        // With the sensor flagged as registered and this accelerationDelta, a walking-speed fix
        // leaves walkActivateStart at 0, so no timer starts.
        walkAt(service, 1.5f);
        assertEquals(0, MainService.walkActivateStart);
    }

    @Test
    public void travelTimers_onAfterMoreThan30sAbove15kph_offAfterMoreThan90sBelow() {
        MainService service = createMainService();
        MainActivity.enableTravelMode = true;
        // A fix counts only if it came from satellites and its accuracy is within 90 m; each of
        // the next two calls breaks one rule, so travelActivateStart must stay 0.
        service.lastFixUsedSatellite = true;

        travelAt(service, 10f, 100f); // accuracy worse than 90 m: skipped
        service.lastFixUsedSatellite = false;
        travelAt(service, 10f, 10f); // not from satellites: skipped
        assertEquals(0, MainService.travelActivateStart);

        service.lastFixUsedSatellite = true;
        // 10 m/s is 36 km/h, above 15 km/h: the timer starts here and the mode turns on only at
        // 30001 ms, not at 30000 ms.
        travelAt(service, 10f, 10f);
        advance(30000);
        travelAt(service, 10f, 10f);
        assertFalse("30 s is not enough", MainService.travelModeActive);
        advance(1);
        travelAt(service, 10f, 10f);
        assertTrue(MainService.travelModeActive);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // 4 m/s is 14.4 km/h, below 15 km/h: travel mode is still on at exactly 90000 ms and ends
        // at 90001 ms, restoring the normal ringer.
        travelAt(service, 4f, 10f);
        advance(90000);
        travelAt(service, 4f, 10f);
        assertTrue("90 s is not enough", MainService.travelModeActive);
        advance(1);
        travelAt(service, 4f, 10f);
        assertFalse(MainService.travelModeActive);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    // ---- The watchdog's power saver ----

    @Test
    public void alarmsRescheduleThemselvesAndTheDelayFollowsMotion() {
        SystemPart.grantUserPermissions();
        system.launchMain(null);
        // launchMain starts the watchdog, which schedules both alarms: the watchdog alarm 10000 ms
        // ahead and the accelerometer alarm 20000 ms ahead.
        assertEquals(10000, untilAlarm(WatchDogService.Alarm.class));
        assertEquals(20000, untilAlarm(WatchDogService.AlarmAccelerometer.class));

        // Carried upright and shaken, far from every place: the next watchdog alarm is 40 s away.
        ProximityState.far = true;
        // Firing the accelerometer alarm starts a reading and reschedules that alarm 20000 ms
        // ahead again.
        fire(WatchDogService.AlarmAccelerometer.class);
        assertEquals(20000, untilAlarm(WatchDogService.AlarmAccelerometer.class));
        // Two samples with y going from 9.8 to 12, sent before sense moves the clock 1000 ms and
        // so ends the reading.
        sense(0f, 9.8f, 0f, 0f, 12f, 0f);
        fire(WatchDogService.Alarm.class);
        // The watchdog alarm turns that motion and the far flag into 40000 ms.
        assertEquals(40000, untilAlarm(WatchDogService.Alarm.class));

        // Laid flat and still: the first run counts the change of orientation as motion, the
        // second backs off, and each watchdog alarm then waits 5 s longer.
        fire(WatchDogService.AlarmAccelerometer.class);
        sense(0f, 0f, 9.8f, 0f, 0f, 9.8f);
        fire(WatchDogService.AlarmAccelerometer.class);
        sense(0f, 0f, 9.8f, 0f, 0f, 9.8f);
        fire(WatchDogService.Alarm.class);
        // Backoff adds 5000 ms to the previous delay on each watchdog alarm: 40000 becomes 45000,
        // then 50000.
        assertEquals(45000, untilAlarm(WatchDogService.Alarm.class));
        fire(WatchDogService.Alarm.class);
        assertEquals(50000, untilAlarm(WatchDogService.Alarm.class));
    }

    @Test
    public void alarmDelay_whileMovingFollowsTheProximityFlagsAndTheModeCaps() {
        // With no proximity flag and neither mode enabled, motion gives the base 10000 ms.
        assertEquals(10000, delayAfterMotion());
        // Each later flag is set while the earlier ones stay on, so later flags win:
        // hereForLongTime or nearFar gives 30000 ms, far 40000 ms, veryFar 300000 ms.
        ProximityState.hereForLongTime = true;
        assertEquals(30000, delayAfterMotion());
        ProximityState.hereForLongTime = false;
        ProximityState.nearFar = true;
        assertEquals(30000, delayAfterMotion());
        ProximityState.far = true;
        assertEquals(40000, delayAfterMotion());
        ProximityState.veryFar = true;
        assertEquals(300000, delayAfterMotion());
        // An enabled mode caps the delay even with veryFar set: travel caps it at 30000 ms, and
        // walk, with travel also on, at 20000 ms.
        MainActivity.enableTravelMode = true;
        assertEquals(30000, delayAfterMotion());
        MainActivity.enableWalkingMode = true;
        assertEquals(20000, delayAfterMotion());

        // The time to reach the nearest place's edge wins when it is longer.
        MainActivity.enableTravelMode = MainActivity.enableWalkingMode = false;
        ProximityState.nearFar = ProximityState.far = ProximityState.veryFar = false;
        // 60 becomes 60 × 1000 = 60000 ms, longer than the 10000 ms base, so it is the delay used.
        ProximityState.timeToStopUpdates = 60f;
        // Backoff is switched on first so that the assert after the reading shows motion clearing
        // it.
        WatchDogService.alarmDelayBackoff = true;
        assertEquals(60000, delayAfterMotion());
        assertFalse("motion ends the backoff", WatchDogService.alarmDelayBackoff);
    }

    @Test
    public void alarmDelay_backoffAddsFiveSecondsPerAlarmUpTo300s() {
        WatchDogService.alarmDelayBackoff = true;
        // Starting from 290000 ms, each alarm adds 5000 ms: 295000, then 300000, then it stays at
        // the 300000 cap.
        WatchDogService.wdAlarmDelay = 290000;
        long[] expected = {295000, 300000, 300000};
        for (long delay : expected) {
            // Called directly, with the clock not moved, so untilAlarm returns exactly the delay
            // just scheduled.
            new WatchDogService.Alarm().onReceive(app(), new Intent());
            assertEquals(delay, untilAlarm(WatchDogService.Alarm.class));
        }
        // With backoff off and no accelerometer reading, an alarm leaves the delay at its last
        // value, 300000 ms.
        WatchDogService.alarmDelayBackoff = false;
        new WatchDogService.Alarm().onReceive(app(), new Intent());
        assertEquals(300000, WatchDogService.wdAlarmDelay);
    }

    @Test
    public void areLocationsValid_theLastNonEmptyLatitudeDecides() {
        // Traced cases: no latitudes, or only empty ones, give false; a lone latitude within
        // -90..90 gives true, while 95 and -90.1 give false; an empty entry after a valid one is
        // skipped; a non-number last gives false even after a valid one, and a number last wins
        // over an earlier non-number.
        assertFalse(valid());
        assertFalse(valid("", ""));
        assertTrue(valid("12.5"));
        assertTrue(valid("-90"));
        assertFalse(valid("95"));
        assertFalse(valid("-90.1"));
        assertTrue(valid("12.5", ""));
        assertFalse(valid("10", "abc"));
        assertTrue(valid("abc", "10"));
    }

    // ---- GPS off and GPS interrupted ----

    @Test
    public void gpsOffOpensTheGpsDialogAtMostOnceAMinuteUnlessTurnedOff() {
        SystemPart.grantUserPermissions();
        savePlace();
        system.launchMain(null);

        // Turning GPS off broadcasts PROVIDERS_CHANGED, which restarts the watchdog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        // The first dialog opens as soon as GPS goes off, and the one-minute window counts from
        // there.
        assertNotNull(nextStartedActivity(GpsInterruptedDialogActivity.class));

        // 30000 ms in, the dialog must not open again; at 61000 ms in total the minute has passed,
        // so the next alarm opens it.
        advance(30000);
        fire(WatchDogService.Alarm.class);
        assertNull("not again within a minute", nextStartedActivity(GpsInterruptedDialogActivity.class));
        advance(31000);
        fire(WatchDogService.Alarm.class);
        assertNotNull(nextStartedActivity(GpsInterruptedDialogActivity.class));

        // The dialog is off in the settings, so even 61000 ms later, past the minute, it stays
        // closed.
        settings.edit().putBoolean(SettingsActivity.statusKey, false).commit();
        advance(61000);
        fire(WatchDogService.Alarm.class);
        assertNull("turned off in settings", nextStartedActivity(GpsInterruptedDialogActivity.class));
    }

    @Test
    public void gpsInterruptedNotificationOpensTheGpsDialog() throws Exception {
        SystemPart.grantUserPermissions();
        // The interrupted notification appears only with this setting enabled.
        settings.edit().putBoolean(SettingsActivity.enableGpsInterruptedNotificationKey, true).commit();
        savePlace();
        system.launchMain(null);

        // A status without a fix makes the app post the interrupted notification under id 62790.
        SystemPart.gpsStatusWithoutFix();
        Notification interrupted = notification(62790);
        assertEquals("GPS Signal Interrupted.\n(Please Ignore If You Are Indoors)", messageText(interrupted));

        // GPS itself stays on, so the dialog can only come from the notification's content intent.
        assertNull("GPS is on: no dialog yet", nextStartedActivity(GpsInterruptedDialogActivity.class));
        interrupted.contentIntent.send();
        assertNotNull(nextStartedActivity(GpsInterruptedDialogActivity.class));
    }

    @Test
    public void gpsTurnedOffWhileADndActionIsAppliedRestoresTheModes() {
        SystemPart.grantUserPermissions();
        // Changing the interruption filter needs policy access, both in the setup below and when
        // the app restores the filter.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        savePlace();
        system.launchMain(null);

        // The state a place's DND action leaves behind.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // This is the flag isDndAppliedFlagSet reads back, so the test can see the app clear it.
        settings.edit().putBoolean(MainService.dndAppliedKey, true).commit();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(MainService.isDndAppliedFlagSet(app()));
        assertEquals("Cleared To Normal Mode", messageText(notification(62791)));
    }

    // ---- Permissions ----

    @Test
    public void missingLocationPermissionsOpenThePermissionRequest() {
        // grantUserPermissions is not called, so the launch with a saved place must lead to the
        // permission request screen.
        savePlace();
        system.launchMain(null);

        Intent request = nextStartedActivity(PermissionRequestActivity.class);
        assertNotNull(request);
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // Arrays.asList equality is order-sensitive, so the button must ask for exactly
        // SystemPart.USER_PERMISSIONS in that order.
        screen.findViewById(R.id.permission_dialog_tv_grantnow).performClick();
        assertEquals(Arrays.asList(SystemPart.USER_PERMISSIONS),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void missingPolicyAccessOpensThePolicyDialog() {
        SystemPart.grantUserPermissions();
        system.launchMain(null);
        // Permissions are granted but policy access is not, so the launch shows the policy dialog,
        // whose permit button opens the system's policy access settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.notification_polity_dialog_tv_permit).performClick();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void policyAccessOnAnLgG4_goesThroughTheNotificationListenerService() {
        SystemPart.grantUserPermissions();
        // Set before launch so that the app sees this model when it builds the policy dialog.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LG-H815 G4");
        system.launchMain(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.notification_polity_dialog_tv_permit).performClick();
        // On this model the first permit leads to a second dialog, whose button starts
        // LgNotificationListenerService before the policy settings open.
        ShadowDialog.getLatestDialog().findViewById(R.id.notification_polity_dialog_lg_tv_permit).performClick();
        system.runStartedServices();
        assertNotNull("the listener service runs", LgNotificationListenerService.instance);
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    // ---- Services restarted, started from the background or left without their screen ----

    @Test
    public void aRecreatedWatchDogRegistersItsReceiversAgainAndDropsThemWithoutACrash() {
        // Collects any throwable from a worker thread during the work; an empty list means neither
        // lifetime nor the destroys crashed.
        List<Throwable> crashes = crashesDuring(() -> {
            // A full first lifetime; settle() then lets its queued work run before the second
            // instance is created.
            Robolectric.buildService(WatchDogService.class).create().startCommand(0, 1).destroy();
            settle();
            ServiceController<WatchDogService> again = Robolectric.buildService(WatchDogService.class).create().startCommand(0, 2);
            // powerSaveModeReceiver is static, so this shows the second instance registering it
            // again after the first instance's destroy.
            assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
                    .contains(WatchDogService.powerSaveModeReceiver));
            again.destroy();
        });
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aNetworkBroadcastWhileTheAppIsInTheBackgroundStartsTheWatchDogWithoutACrash() {
        // From Android 8 the system refuses startService to an app in the background.
        final Context background = new ContextWrapper(app()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        // onReceive runs on the test thread, so a throw from it fails the test at once; a throw on
        // a worker thread ends up in crashesDuring's list.
        assertEquals(Collections.emptyList(), crashesDuring(() -> new WatchDogService.NetworkChangeReceiver()
                .onReceive(background, new Intent(ConnectivityManager.CONNECTIVITY_ACTION))));
    }

    @Test
    public void whileTheMainServiceStartIsDelayedTheWatchDogStartsItOnlyAfterwards() {
        SystemPart.grantUserPermissions();
        savePlace();
        WatchDogService.mainServiceDelayed = true; // the main screen is saving the places
        // The boot broadcast starts the watchdog, and with the flag set it holds MainService back.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        system.runStartedServices();
        assertNull(MainService.instance);
        // After 5000 ms the watchdog checks again and, with the flag still set, still does not
        // start MainService.
        advance(5000);
        system.runStartedServices();
        assertNull("still delayed", MainService.instance);

        // Once the flag is cleared, the check after another 5000 ms starts MainService.
        WatchDogService.mainServiceDelayed = false;
        advance(5000);
        system.runStartedServices();
        assertNotNull(MainService.instance);
    }

    @Test
    public void aGpsReadingWhoseMainScreenIsClosedStopsWhenConnected() {
        SystemPart.grantUserPermissions();
        // Started alone, with no main screen, the reading must stop itself at once and leave no
        // GPS request registered.
        GpsService reading = Robolectric.buildService(GpsService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(reading).isStoppedBySelf());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // ---- helpers ----

    /** Runs the work; returns what the app's worker threads threw meanwhile (each would end the app's process). */
    private static List<Throwable> crashesDuring(Runnable work) {
        // Thread-safe, since worker threads add to it while the test thread reads it.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaced only while the work runs and restored in finally, so an assert failing inside
        // the work does not leave this handler set for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            work.run();
            // Inside the try, so that work queued by the runnable also runs while the handler is
            // still collecting.
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** One enabled place with valid coordinates, as the main screen saves it. */
    private static void savePlace() {
        // Each field ends in '<>', the separator the places are saved with; the latitude is within
        // range, which areLocationsValid requires.
        SystemPart.savePlaces("Office<>", "Work<>", "6.9271<>", "79.8612<>", "75<>", "Silent<>", "Enabled<>");
    }

    /** The app's clock (its System.currentTimeMillis() under the instrumentation; a test class is not instrumented). */
    private static long now() {
        // untilAlarm subtracts this from alarm trigger times, so both must be read on the same
        // clock.
        return SystemClock.uptimeMillis();
    }

    private static Location fix(float speed, float accuracy) {
        // The coordinates are fixed and only speed, accuracy and time vary; the time comes from
        // the app's clock, so the timers follow advance().
        return SystemPart.fix(7.2906, 80.6337, accuracy, speed, now());
    }

    /** A fix delivered as the system delivers it, through the location manager. */
    private void walkAt(float speed) {
        // Goes through the shadow, so the app's own listener gets the fix, unlike the static
        // walkAt, which sets lastLocation and calls the check itself.
        shadowOf(locations).simulateLocation(fix(speed, 10f));
        settle();
    }

    /** MainService created as the watchdog creates it, with the settings loaded. */
    private static MainService createMainService() {
        MainActivity.initAndReadSettings(app());
        return Robolectric.buildService(MainService.class).create().get();
    }

    private static void walkAt(MainService service, float speed) {
        // Bypasses the location listener: it sets the static fix and runs the walk check once, so
        // the timing is exact.
        MainService.lastLocation = fix(speed, 10f);
        service.processWalkingMode();
    }

    private static void travelAt(MainService service, float speed, float accuracy) {
        MainService.lastLocation = fix(speed, accuracy);
        service.processTravellingMode();
    }

    private Notification notification(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull("notification " + id, notification);
        return notification;
    }

    private long untilAlarm(Class<?> receiver) {
        // Milliseconds from now to the trigger; when the clock has not moved since scheduling,
        // this is the delay the app chose.
        return alarm(receiver).triggerAtTime - now();
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are matched by the receiver class in their PendingIntent's saved intent; a
            // second alarm for the same receiver fails the test, so each reschedule must replace
            // the earlier alarm.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                assertNull("one alarm per receiver", found);
                found = alarm;
            }
        }
        assertNotNull(receiver.getSimpleName() + " scheduled", found);
        return found;
    }

    /** The system fires the scheduled alarm of the receiver; the app's work then runs. */
    private void fire(Class<?> receiver) {
        // Fires the alarm, settles the queued work and runs the services the receiver started, in
        // that order, so a reschedule done by a started service shows in the next untilAlarm.
        shadowOf(alarms).fireAlarm(alarm(receiver));
        settle();
        system.runStartedServices();
    }

    /** Accelerometer samples (x, y, z triples) during the watchdog's one-second reading. */
    private void sense(float... xyz) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // xyz must hold whole triples, since each step reads i, i + 1 and i + 2.
        for (int i = 0; i < xyz.length; i += 3) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {xyz[i], xyz[i + 1], xyz[i + 2]}).build());
        }
        // Moves the clock 1000 ms so the watchdog's reading ends and the watchdog acts on the
        // samples.
        advance(1000);
    }

    /** One accelerometer reading of a device carried upright and shaken; returns the new delay. */
    private long delayAfterMotion() {
        // Starts the reading directly; settle() runs its queued start-up work before the samples
        // are sent.
        WatchDogService.readAccelerationAndProceed(app());
        settle();
        sense(0f, 9.8f, 0f, 0f, 12f, 0f);
        return WatchDogService.wdAlarmDelay;
    }

    private static boolean valid(String... latitudes) {
        // Replaces the static list the check reads, so each call sees only these latitudes.
        WatchDogService.locationLatitudes = new ArrayList<>(Arrays.asList(latitudes));
        return WatchDogService.areLocationsValid();
    }
}
