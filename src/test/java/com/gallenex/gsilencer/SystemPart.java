/*
 * Test helper playing Android's role for the app. newProcess must come first in a test, to put the
 * app's static fields back. Tests then grant permissions, write the places the app reads from its
 * prefs, and call launchMain. launchMain drains the queue of started services, creating or reusing
 * each through a ServiceController kept by class name. settle and advance move the main looper so
 * that worker posts and delayed callbacks run. The rest build fixes and GNSS statuses and read
 * notifications, started activities and shared files.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, which starts no service by itself: grants what a user
 * allows, launches the launcher activity, builds and starts the services the app asked for, and
 * lets the app's worker threads and posted callbacks run.
 */
final class SystemPart {

    /**
     * Granted by grantUserPermissions as if the user allowed each prompt.
     */
    static final String[] USER_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NOTIFICATION_POLICY};

    /** The app's classes with static state: Robolectric resets Android between tests, not these. */
    private static final Class<?>[] APP_CLASSES = {MainActivity.class, MainService.class, WatchDogService.class,
            GpsService.class, LogsActivity.class, GoogleMapsActivity.class, CorrectWithGoogleMapsActivity.class,
            GpsInterruptedDialogActivity.class, PermissionRequestActivity.class, RemoveAdsActivity.class,
            LgNotificationListenerService.class, GoogleWalletMain.class, ProximityState.class,
            WalkTravelActivity.class, FileShareProvider.class, FileShareProviderLogs.class, GeoUtils.class};
    /**
     * Each field's value when newProcess first saw it, kept for the whole JVM, so the first call
     * fixes what process start means for every later test.
     */
    private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

    /**
     * By service class name, so a second start of a running service reaches the same instance with
     * a new command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across all services' starts, giving each command its own start id.
     */
    private int startId = 0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts every static field of the app back to its value at the process start. */
    static void newProcess() {
        for (Class<?> appClass : APP_CLASSES) {
            for (Field field : appClass.getDeclaredFields()) {
                // Final statics are skipped: reflection cannot set them, and they never change
                // anyway.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    if (!FIRST_VALUES.containsKey(field)) {
                        // Saved as a copy, so the app's later changes to a list do not alter the
                        // stored first value.
                        FIRST_VALUES.put(field, copy(field.get(null)));
                    }
                    // Restored as a copy too, so this run's changes to a list never reach the
                    // stored value.
                    field.set(null, copy(FIRST_VALUES.get(field)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Object copy(Object value) {
        // Only a List gets a fresh ArrayList with the same elements; any other value is restored
        // as the same reference.
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }

    /** The keys under which MainActivity saves its places in prefs l.d.p.name. */
    static final String[] PLACE_KEYS = {"key.tile", "key.description", "key.latitude", "key.longitude",
            "key.radius", "key.alert.type", "key.enabled.status"};

    /** Saves places as the app does: seven strings in PLACE_KEYS' order, each entry followed by "<>". */
    static void savePlaces(String... fields) {
        // commit writes at once, so the app finds the places as soon as it starts.
        SharedPreferences.Editor editor = app().getSharedPreferences("l.d.p.name", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < PLACE_KEYS.length; i++) {
            // fields needs at least seven strings; any beyond seven are ignored.
            editor.putString(PLACE_KEYS[i], fields[i]);
        }
        editor.commit();
    }

    /** Reads one of PLACE_KEYS as the app saved it. */
    static String saved(String key) {
        // An unset key reads as the empty string.
        return app().getSharedPreferences("l.d.p.name", Context.MODE_PRIVATE).getString(key, "");
    }

    static void grantUserPermissions() {
        shadowOf(app()).grantPermissions(USER_PERMISSIONS);
    }

    /** Launches MainActivity as the launcher does (or with the given intent), and runs what it starts. */
    ActivityController<MainActivity> launchMain(Intent intent) {
        if (intent == null) {
            // The same action and category the launcher sends.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup() runs create, start, postCreate, resume and visible, so the screen is built
        // before any service runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runStartedServices();
        return controller;
    }

    /** Builds and starts each service the app asked for, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        // Settles first, so services requested from worker threads are queued before the loop
        // reads.
        settle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A new instance is built when the service was never started or has stopped itself, as
            // the system would create it again; otherwise the running one gets the command.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            // Flags 0 and a fresh start id.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Settles after each start, so services this one starts join the queue and the loop
            // picks them up.
            settle();
        }
    }

    /** Lets worker threads finish and runs what they posted to the main thread. */
    static void settle() {
        // Eight rounds of 25 ms, about 200 ms in all, give threads time to post; each round then
        // runs what is due on the main looper without moving its clock.
        for (int i = 0; i < 8; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on rather than failing.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock on, running the delayed callbacks that fall due. */
    static void advance(long millis) {
        // Runs callbacks that fall due within millis, then settles for any thread work they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** A GPS fix; time is in the clock of the app's code that reads it. Speed is in m/s. */
    static Location fix(double latitude, double longitude, float accuracy, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(time);
        // Elapsed realtime is always now on the test clock, whatever time is passed.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A GPS status with one satellite in view, used in the fix or not. */
    static GnssStatus oneSatellite(boolean usedInFix) {
        // Satellite 7 with cn0 40, elevation 45 and azimuth 90, having ephemeris and almanac; only
        // usedInFix varies.
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40f, 45f, 90f, true, true, usedInFix, false, 0f, false, 0f)
                .build();
    }

    /** More than 100 GPS status changes without a satellite fix: past MainService's stale-status limit. */
    static void gpsStatusWithoutFix() {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // An empty status has no satellites, so none is used in a fix.
        GnssStatus noFix = new GnssStatus.Builder().build();
        // 101 is one past the 100 the limit allows.
        for (int i = 0; i < 101; i++) {
            shadowOf(locations).simulateGnssStatus(noFix);
        }
        settle();
    }

    /** The message a notification of the app shows. */
    static String messageText(Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway parent to reach the message
        // view.
        TextView message = (TextView) notification.contentView.apply(app(), new FrameLayout(app()))
                .findViewById(R.id.message_as_notification_tv_message);
        return message.getText().toString();
    }

    /** The next started activity of the given class, skipping others; null when there is none. */
    static Intent nextStartedActivity(Class<?> activity) {
        Intent intent;
        // Consumes every intent it passes over, so skipped activities are gone for later calls.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Intents without a component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Reads a shared file as the receiving app does, through the content resolver. */
    static String read(Uri uri) {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            // The "\\A" delimiter makes next() return the whole stream at once; an empty file
            // throws, which surfaces as an AssertionError.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            // Any read failure fails the test rather than being declared.
            throw new AssertionError(e);
        }
    }
}
