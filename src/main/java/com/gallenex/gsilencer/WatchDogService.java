/*
 * Keeps the app's location work running as a foreground service: each start loads the saved
 * locations, starts MainService when GPS is on and the locations or walking or travel mode allow
 * it, and registers broadcast receivers that start it again. Two alarm chains drive it. Alarm
 * restarts the service and reschedules itself after wdAlarmDelay, while AlarmAccelerometer samples
 * the accelerometer for about a second and uses the motion result to choose the next wdAlarmDelay
 * or to switch on a 5 s per-alarm backoff. Nearly all state is static (receivers, sensor values,
 * alarm delay, instance and mainHandler), so the nested receivers and other classes read and write
 * it without a service reference. onStartCommand can run many times, from the system or by direct
 * call, so receiver registration and alarm setup are guarded by static flags and null checks.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WatchDogService extends Service {


    /**
     * Receivers registered at runtime, held statically so a repeated registerReceivers call can
     * see they already exist. Each is set by its register method and cleared by its unregister
     * method.
     */
    static BroadcastReceiver powerSaveModeReceiver, networkChangeReceiver, networkStateReceiver,
                                gpsStateReceiver, bootUpReceiver;


    /**
     * True when the last initAccelerationSensor call registered the accelerometer listener, false
     * after a failed registration or a missing sensor service.
     */
    public static boolean sensorRegistered;

    /**
     * Makes notifyNoMotionSensor warn at most once per process; it is cleared when the warning is
     * first attempted.
     */
    static boolean showNoMotionWarning = true;

    /**
     * Set when the last accelerometer read found no motion. While it is set, each Alarm firing
     * adds 5 s to wdAlarmDelay, up to 300 s. It is cleared as soon as a read sees motion.
     */
    static boolean alarmDelayBackoff;


    /**
     * Delay in milliseconds before the next watchdog Alarm. setAlarm and setAlarmApi19 read it,
     * readAccelerationAndProceed chooses it, and Alarm grows it during backoff. It is also the
     * repeat interval below API 19 and, halved, the inexact window length.
     */
    public static long wdAlarmDelay = 10 * 1000; //10 Seconds.


    /**
     * Largest and smallest acceleration magnitudes seen since the last resetAccelerationValues. A
     * least value of zero means none has been recorded yet.
     */
    static float peakAcceleration, leastAcceleration;
    /**
     * Spread of acceleration magnitude over the sampling window, in m/s². A value of at least 1 is
     * treated as moving. Several fix methods overwrite it with 1 or 0 to override the raw reading.
     */
    public static float accelerationDelta;

    /**
     * Records which posture was last reported, so fixWhenNotFlat and fixWhenFlatOnSurface each
     * force motion only once per change between flat and not flat.
     */
    static boolean notFlatSince;
    static boolean flatSince;
    /**
     * True when the latest sample's tilt from the z axis is under 15 or over 165 degrees, that is,
     * lying face up or face down.
     */
    static boolean flatOnSurface;
    /**
     * redefineAccelerationDeltaBasedOnInclination alternates on this flag: one call saves the
     * inclination and the next call compares against it.
     */
    static boolean captureInclinationNext = true;
    static int savedInclination, inclination;

    /**
     * Wake lock held across the one-second accelerometer window in readAccelerationAndProceed,
     * then released and nulled in its callback.
     */
    static PowerManager.WakeLock wakeLock;

    /**
     * Created on the first initAccelerationSensor call and reused afterwards. sensorListener is
     * assigned before this field, so a non-null manager always comes with a listener.
     */
    private static SensorManager sensorManager;
    /**
     * Magnitude of the latest accelerometer sample, logged after each read window.
     */
    private static float accelCurrent;
    private static SensorEventListener sensorListener;

    /**
     * Main-thread handler used for toasts and deferred work. onCreate creates it, onDestroy clears
     * it, and readAccelerationAndProceed recreates it if it is null.
     */
    public static Handler mainHandler;

    /**
     * The running service, or null outside onCreate..onDestroy. The nested receivers and
     * startWatchDogService check it to decide whether the service must be started.
     */
    public static WatchDogService instance;

    /**
     * started lets onStartCommand set up both alarm chains only once, because nothing in this
     * class resets it. foregroundStarted is true once this instance has called startForeground;
     * onCreate and onDestroy reset it.
     */
    public static boolean started, foregroundStarted;

    /**
     * While true, startMainServiceIfReady keeps deferring itself in 5000 ms steps instead of
     * starting MainService.
     */
    public static boolean mainServiceDelayed;


    /**
     * Parallel lists with one entry per saved location at the same index, filled by loadLocations
     * from the split preference strings. Values stay as strings; only areLocationsValid parses
     * them, and only the latitudes.
     */
    public static List<String> locationNames;
    public static List<String> locationDescriptions;
    public static List<String> locationLatitudes;
    public static List<String> locationLongitudes;
    public static List<String> locationRadii;
    public static List<String> locationAlertTypes;
    public static List<String> locationEnabledStatuses;


    /**
     * Wall-clock time in milliseconds when setAlarm last ran.
     */
    static long lastAlarmTime;


    int retryCount = 0;
    /**
     * Used by both createNotificationChannel and the foreground notification. The two must match
     * for the notification to post on API 26+.
     */
    String notificationChannelId = "gs_core_operations";


    /**
     * locationManager is obtained lazily by isGpsEnabled, and gpsEnabled caches that method's last
     * answer.
     */
    boolean gpsDialogPending = false;
    LocationManager locationManager;
    boolean gpsEnabled = false;

    String toastMessage;
    /**
     * While this is true, showToast returns without showing anything.
     */
    boolean toastsDisabled = true;

    /**
     * Preference file and keys for the saved locations. Each key holds the values of all locations
     * joined by "<>", in the same order for every key.
     */
    String prefsName = "l.d.p.name";
    String titleKey = "key.tile";
    String descriptionKey = "key.description";
    String latitudeKey = "key.latitude";
    String longitudeKey = "key.longitude";
    String radiusKey = "key.radius";
    String alertTypeKey = "key.alert.type";
    String enabledStatusKey = "key.enabled.status";


    public WatchDogService() {
    }

  
    /**
     * Publishes this instance and a main-thread handler for the static code and the nested
     * receivers. foregroundStarted is reset so that the new instance calls startForeground again.
     */
    @Override
    public void onCreate() {

        Log.e("WatchDogService: ", "onCreate()");
        LogsActivity.appendLog("WatchDogService: ", "onCreate()");

        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        foregroundStarted = false;
    }

 
    /**
     * Runs on every system start and on direct calls from startWatchDogService, which pass a null
     * intent. The alarms are set only on the first call. START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("WatchDogService: ", "onStartCommand()");
        LogsActivity.appendLog("WatchDogService: ", "onStartCommand()");

        // Comes first so that, after startForegroundService, the service reaches the foreground
        // even if a later step is slow or throws.
        startForegroundNotification();

        startMainServiceIfReady();
        registerReceivers();

        // started is static, so a recreated service does not set the alarms again; the alarm
        // receivers keep rescheduling themselves instead.
        if(! started) {

            started = true;
            setAlarm(this);
            setAlarmAccelerometer(this);

        }

        return START_STICKY;
    }

  
    /**
     * Binding is not supported: every bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.e("NewsService: ", "onBind()");
        LogsActivity.appendLog("NewsService: ", "onBind()");

        throw new UnsupportedOperationException("Not yet implemented");
    }

 
    /**
     * Receivers are unregistered on a background thread. The alarms are not cancelled, so Alarm
     * will start the service again when it next fires.
     */
    @Override
    public void onDestroy() {

        Log.e("WatchDogService: ", "onDestroy()");
        LogsActivity.appendLog("WatchDogService: ", "onDestroy()");

        unregisterReceivers();
        instance = null;
        mainHandler = null;

        foregroundStarted = false;
    }


    /**
     * Scans the running services for a matching class name and returns whether that service is in
     * the foreground. It returns false when the service is not listed or is not in the foreground.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if(serviceClass.getName().equals(service.service.getClassName())) {

                return service.foreground;
            }

        }

        return false;
    }


    /**
     * Runs only on API 26+. It returns early if this instance has already gone foreground or the
     * system already lists the service as foreground. Otherwise it builds a custom-view
     * notification that shows MainService.notificationText and opens MainActivity when tapped.
     */
    @TargetApi(Build.VERSION_CODES.O)
    void startForegroundNotification() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            return;
        }

        if(foregroundStarted) {

            return;
        }

        // Checks the system's view as well as the flag, so a service that is already in the
        // foreground is not promoted a second time.
        if(isServiceRunning(this, WatchDogService.class)) {

            return;
        }

        // Uses instance, which onCreate set to this service before any start command could arrive.
        RemoteViews notificationRemoteViews = new RemoteViews(instance.getPackageName(), R.layout.foreground_service_notification);

        // MainService.notificationText is read only once, here, when the notification is built;
        // later changes to it do not reach this notification.
        notificationRemoteViews.setTextViewText(R.id.message_as_notification_tv_message, MainService.notificationText);


        NotificationManager notificationManager =
                (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before a notification naming it is posted. Creating it again with
        // the same id keeps the user's settings for that channel.
        createNotificationChannel();


        Intent notificationIntent;

        notificationIntent = new Intent(instance, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK replaces any existing MainActivity task when the
        // notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        startForeground(62791, new Notification.Builder(instance.getApplicationContext(), notificationChannelId)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_notification)
                .setCustomContentView(notificationRemoteViews)
                .build());

        foregroundStarted = true;
    }


    /**
     * Low importance, no sound and no badge keep the permanent notification quiet.
     */
    @TargetApi(26)
    private void createNotificationChannel() {

        String name = "GS Core";
        String description = "This notification is a mandatory notification imposed by the new android power management rules. (You can disable this by yourself from this page. (GS cannot disable this automatically))";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.setShowBadge(false);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }


    /**
     * When mainServiceDelayed is set, the method re-posts itself through GeoUtils.postCallback
     * with 5000 ms and returns. Otherwise it does the work on a new thread: reload the locations
     * and settings, then start MainService if GPS is on or go to the GPS dialog. Nothing is
     * started when no location is valid and neither walking nor travel mode is on.
     */
    void startMainServiceIfReady() {

        Log.e("WatchDogService: ", "startMainServiceIfReadyThreaded()");
        LogsActivity.appendLog("WatchDogService: ", "startMainServiceIfReadyThreaded()");

        if(mainServiceDelayed) {

            GeoUtils.postCallback(5000, new GeoUtils.Callback() {
                @Override
                public void onFinished() {

                    // mainHandler is null after onDestroy, and that ends the retry loop.
                    if(mainHandler != null) {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                startMainServiceIfReady();

                                Log.e("WatchDogService: ", "startMainServiceIfReadyThreaded().Skipped");
                            }
                        });

                    }

                }
            });
            return;
        }

        Log.e("WatchDogService: ", "startMainServiceIfReadyThreaded().Not.Skipped");
        LogsActivity.appendLog("WatchDogService: ", "startMainServiceIfReadyThreaded().Not.Skipped");

        PowerManager.WakeLock wakeLock = null;

        if(MainActivity.enablePreventCpuSleep) {

            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();
        }
        // Copied to a final local so that the anonymous Runnable can capture it.
        final PowerManager.WakeLock threadWakeLock = wakeLock;


        new Thread(new Runnable() {
            @Override
            public void run() {

                // The locations must be loaded before areLocationsValid reads them, and the
                // settings must be read before the walking and travel mode flags are checked.
                loadLocations();
                MainActivity.initAndReadSettings(WatchDogService.this);

                // Walking or travel mode lets MainService run even when no saved location is
                // valid.
                if( ! areLocationsValid() && ! MainActivity.enableWalkingMode && ! MainActivity.enableTravelMode) {


                    Log.e("WatchDogService: ", "No Locations ready..!");
                    LogsActivity.appendLog("WatchDogService: ", "No Locations ready..!");

                } else {

                    GoogleWalletMain.adsAllowed = true;
                    GoogleWalletMain.startRemoveAdsActivityIfRequired(WatchDogService.this);

                    // When permissions are missing, isGpsEnabled starts the permission request and
                    // returns false. The dialog step then only shows a toast, because it checks
                    // permissions first.
                    if(isGpsEnabled(WatchDogService.this)) {

                        startMainService();

                    } else {

                        startGpsDialogIfRequired();
                    }

                }

                // Held until the work above is done.
                if(threadWakeLock != null) {

                    threadWakeLock.release();
                }
            }
        }).start();


    }


    /**
     * On API 26+, if MainService has already gone foreground, its onStartCommand is called
     * directly with a null intent instead of going through the system. Otherwise MainService is
     * started as a foreground service; below API 26 it is started as a plain service.
     */
    void startMainService() {

        Log.e("WatchDogService: ", "startMainService()");
        Intent intent = new Intent(this, MainService.class);

        if(Build.VERSION.SDK_INT >= 26) {

            if (MainService.foregroundStarted) {

                MainService.instance.onStartCommand(null, 0, 0);
            } else {

                startForegroundService(intent);
            }
        }
        else {

            startService(intent);
        }

    }


    /**
     * Entry point that every receiver and alarm uses to start or restart this service. It takes
     * the same direct-call shortcut as startMainService when the service is already running in the
     * foreground.
     */
    static void startWatchDogService(Context context) {

        Log.e("WatchDogService: ", "startWatchDogService()");
        Intent intent = new Intent(context, WatchDogService.class);

        if(Build.VERSION.SDK_INT >= 26) {

            // foregroundStarted is true only between onCreate and onDestroy, but onDestroy clears
            // instance first, so instance is read once and checked. Calling onStartCommand
            // directly re-runs the start logic without going through the system.
            WatchDogService service = instance;
            if (WatchDogService.foregroundStarted && service != null) {

                service.onStartCommand(null, 0, 0);
            } else {

                context.startForegroundService(intent);
            }
        }
        else {

            context.startService(intent);
        }
    }


    /**
     * Reads a user setting from the default preferences; a missing value counts as allowed.
     */
    boolean isGpsDialogAllowed() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean allow = sp.getBoolean(SettingsActivity.statusKey, true);

        return allow;
    }


    /**
     * Gates the GPS-disabled dialog. Missing permissions, a dialog that is already open, a dialog
     * shown within the last minute, or a user setting that turns it off each end in a toast only.
     * Example: the dialog is shown at t=0 and closed; a call at t=40 s only toasts, while a call
     * at t=70 s restamps lastTimeMillis and opens the dialog again.
     */
    void startGpsDialogIfRequired() {

        Log.e("WatchDogService ", "startEnableGpsActivityDialogIfRequired()");
        LogsActivity.appendLog("WatchDogService ", "startEnableGpsActivityDialogIfRequired()");

        //Permission Issue
        if( ! hasLocationPermissions(this)) {

            showToast("GPS Disabled..! (GSilencer)");
            return;
        }


        // While the dialog is open, refreshing lastTimeMillis restarts the one-minute block, so the
        // dialog does not reopen right after it closes.
        if(GpsInterruptedDialogActivity.instance != null) {

            GpsInterruptedDialogActivity.lastTimeMillis = System.currentTimeMillis();
            showToast("GPS Disabled..! (GSilencer)");

            return;
        }


        //Block the dialog from showing again within 1 minute.
        //Don't Block if lastTimeMillis is 0, i.e. the Dialog is not shown yet.
        if(GpsInterruptedDialogActivity.lastTimeMillis == 0)
        {

            //Just save the current time.
            GpsInterruptedDialogActivity.lastTimeMillis = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - GpsInterruptedDialogActivity.lastTimeMillis < 60 * 1000) {

            showToast("GPS Disabled..! (GSilencer)");
            return;
        } else {

            // The time is restamped before the user setting is checked, so a call that the setting
            // refuses still starts a new one-minute block.
            GpsInterruptedDialogActivity.lastTimeMillis = System.currentTimeMillis();
        }

        if( ! isGpsDialogAllowed() ) {

            showToast("GPS Disabled..! (GSilencer)");
            return;
        }

        Intent intent = new Intent(this, GpsInterruptedDialogActivity.class);
        // A service has no task of its own, so NEW_TASK is required to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }


    /**
     * Does nothing while the permission activity is open, so repeated checks do not stack
     * permission requests.
     */
    void startGpsPermissionDialogIfRequired() {

        Log.e("WatchDogService ", "startGpsPermissionDialogIfRequired()");
        LogsActivity.appendLog("WatchDogService ", "startGpsPermissionDialogIfRequired()");


        if(PermissionRequestActivity.instance != null) {

            return;
        }

        if( ! hasLocationPermissions(this)) {

            startPermissionRequestIfNeeded(this);
        }

    }


    /**
     * Skips empty latitudes and starts every non-empty one from false; a parseable value within
     * -90..90 makes the result true. Example: ["", "12.5", "95"] gives false, ["95", "12.5", ""]
     * gives true, and an unparseable last entry gives false. Longitudes are not checked.
     * loadLocations must have run first, because the lists are null until then.
     */
    public static boolean areLocationsValid() {

        boolean result = false;

        boolean any_bugged_lat_or_lng = false;

        if(locationLatitudes.size() != 0) {

            for(int i = 0; i < locationLatitudes.size(); i++) {

                any_bugged_lat_or_lng = false;


                if(locationLatitudes.get(i).equals("")) {

                    continue;
                }

                // the last non-empty latitude decides the result
                result = false;

                try {

                    double dblLat = Double.parseDouble(locationLatitudes.get(i));
                    if (dblLat > 90) { any_bugged_lat_or_lng = true; }
                    if (dblLat < -90) { any_bugged_lat_or_lng = true; }

                    result = ! any_bugged_lat_or_lng;

                } catch (NumberFormatException nfe) {}

            }
        }


        return result;
    }


    /**
     * Rebuilds the static lists from seven preference strings, each holding values joined by "<>".
     * The title string sets the count, and an empty title loads nothing. Example: the title "A<>B"
     * with the latitude "1.0<>" gives the names [A, B] and the latitudes ["1.0", ""].
     */
    void loadLocations() {


        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);

        if(locationNames == null) {

            locationNames = new ArrayList<>();
            locationDescriptions = new ArrayList<>();
            locationLatitudes = new ArrayList<>();
            locationLongitudes = new ArrayList<>();
            locationRadii = new ArrayList<>();
            locationAlertTypes = new ArrayList<>();
            locationEnabledStatuses = new ArrayList<>();

        }

        // The lists are cleared in place, so the list objects that other code references stay the
        // same.
        locationNames.clear();
        locationDescriptions.clear();
        locationLatitudes.clear();
        locationLongitudes.clear();
        locationRadii.clear();
        locationAlertTypes.clear();
        locationEnabledStatuses.clear();


        String titleRaw = preferences.getString(titleKey, "");
        String descriptionRaw = preferences.getString(descriptionKey, "");
        String latRaw = preferences.getString(latitudeKey, "");
        String lngRaw = preferences.getString(longitudeKey, "");
        String radRaw = preferences.getString(radiusKey, "");
        String alertTypeRaw = preferences.getString(alertTypeKey, "");
        String enabledRaw = preferences.getString(enabledStatusKey, "");


        if(titleRaw.length() == 0) {

            return;
        }


        // Titles are split without -1, so trailing empty titles are dropped and the count can be
        // smaller than the length of the other arrays.
        String[] titleData = titleRaw.split("<>");
        String[] descriptionData = descriptionRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.
        String[] latData = latRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.
        String[] lngData = lngRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.
        String[] radData = radRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.
        String[] alertTypeData = alertTypeRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.
        String[] enabledData = enabledRaw.split("<>", -1); // -1 is required for not trimming the last empty elements.


        // Every other array is indexed up to this count, so each stored string needs at least as
        // many parts as the title string.
        int titleCount = titleData.length;

        for (int i = 0; i < titleCount; i++) {

            locationNames.add(titleData[i]);
            locationDescriptions.add(descriptionData[i]);
            locationLatitudes.add(latData[i]);
            locationLongitudes.add(lngData[i]);
            locationRadii.add(radData[i]);
            locationAlertTypes.add(alertTypeData[i]);
            locationEnabledStatuses.add(enabledData[i]);
        }



    }


    /**
     * Without location permissions it asks for them and returns false without looking at GPS.
     * Otherwise it asks the GPS provider through a lazily obtained LocationManager and caches the
     * answer in gpsEnabled.
     */
    public boolean isGpsEnabled(Context context) {

        if(! hasLocationPermissions(this)) {

            startGpsPermissionDialogIfRequired();
            return false;
        }

        if (locationManager == null) {

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Reset first, so a missing LocationManager reports false rather than the previous answer.
        gpsEnabled = false;

        if (locationManager != null) {

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }


        return gpsEnabled;
    }


    /**
     * Schedules the Alarm receiver. On API 19+ it delegates to setAlarmApi19, whose one-shot alarm
     * each firing reschedules; below API 19 it sets a repeating RTC_WAKEUP alarm every
     * wdAlarmDelay ms.
     */
    static void setAlarm(Context context) {

        Log.e("WatchDogService: ", "setAlarm()");
        Log.e("WatchDogService", "WdAlarmDelay == " + wdAlarmDelay);

        LogsActivity.appendLog("WatchDogService: ", "setAlarm()");
        LogsActivity.appendLog("WatchDogService", "WdAlarmDelay == " + wdAlarmDelay);


        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(context, WatchDogService.Alarm.class);
        // Request code 0 with no flags, so this PendingIntent matches the one setAlarmApi19
        // builds, and each call replaces the alarm set earlier.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        if(Build.VERSION.SDK_INT >= 19) {

            setAlarmApi19(context);
        } else {

            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wdAlarmDelay, wdAlarmDelay, pi);
        }


        lastAlarmTime = System.currentTimeMillis();
    }


    /**
     * Cancels any pending Alarm and sets a single alarm wdAlarmDelay ms ahead. Example outside
     * walking and travel mode: a delay of 40 s fires somewhere between 40 and 60 s from now.
     */
    @SuppressLint("NewApi")
    public static void setAlarmApi19(Context context) {

        Log.e("WatchDogService: ", "setAlarm_Api19()");
        LogsActivity.appendLog("WatchDogService: ", "setAlarm_Api19()");
        Log.e("WatchDogService", "mWdAlarmDelay == " + wdAlarmDelay);
        LogsActivity.appendLog("WatchDogService", "mWdAlarmDelay == " + wdAlarmDelay);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        PendingIntent pi;
        Intent intent = new Intent(context, Alarm.class);

        pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Cancelling first removes both a repeating alarm from the pre-19 path and any pending
        // one-shot, so only the new alarm remains.
        alarmManager.cancel(pi);

        // In walking or travel mode the alarm fires exactly at the delay; otherwise the system may
        // move it within the window.
        if(MainActivity.enableWalkingMode || MainActivity.enableTravelMode) {

            if(Build.VERSION.SDK_INT >= 23) {

                // setExactAndAllowWhileIdle also fires during Doze, which plain setExact does not.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wdAlarmDelay, pi);
            }
            else {

                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wdAlarmDelay, pi);
            }

        }
        else {

            //Inexact alarm, with a window of half the target delay.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wdAlarmDelay, wdAlarmDelay / 2, pi);
        }


    }


    /**
     * From API 26, manifest receivers no longer get most implicit broadcasts, so the same events
     * are registered at runtime here. Each register method skips registration if its receiver is
     * already set.
     */
    void registerReceivers() {

        if (Build.VERSION.SDK_INT >= 26) {

            registerPowerSaveModeReceiver();
            registerNetworkChangeReceiver();
            registerNetworkStateReceiver();
            registerGpsStateReceiver();
            registerBootUpReceiver();
        }
    }


    /**
     * Runs on a new thread and only on API 26+, matching registerReceivers. Each unregister call
     * clears its static field so that the next service instance registers again.
     */
    void unregisterReceivers() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= 26) {

                    unregisterPowerSaveModeReceiver();
                    unregisterNetworkChangeReceiver();
                    unregisterNetworkStateReceiver();
                    unregisterGpsStateReceiver();
                    unregisterBootUpReceiver();
                }
            }
        }).start();

    }


    /**
     * Restarts the watchdog when power-save or device-idle mode changes, holding a partial wake
     * lock only around the restart call.
     */
    @SuppressLint("NewApi")
    void registerPowerSaveModeReceiver() {


        Log.e("WatchDogService: ", "registerPowerSaveModeReceverProgramitically()");
        LogsActivity.appendLog("WatchDogService: ", "registerPowerSaveModeReceverProgramitically()");


        // The receiver fields are static; while one is set, this method returns without registering
        // again. Unregistering clears it, so a recreated service registers anew.
        if (powerSaveModeReceiver != null) {

            return;
        }


        powerSaveModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();


                Log.e("WatchDogService: ", "registerPowerSaveModeReceverProgramitically().onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "registerPowerSaveModeReceverProgramitically().onReceive()");


                startWatchDogService(context);

                wakeLock.release();
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        registerReceiver(powerSaveModeReceiver, intentFilter);
    }


    /**
     * Clearing the field lets registerPowerSaveModeReceiver register again later.
     */
    void unregisterPowerSaveModeReceiver() {

        unregisterReceiver(powerSaveModeReceiver);
        powerSaveModeReceiver = null;
    }


    /**
     * Listens for system dialogs closing and for Wi-Fi scan results, and uses each of these events
     * to restart the watchdog.
     */
    void registerNetworkChangeReceiver() {


        Log.e("WatchDogService: ", "registerNetWorkChangeReceverProgramitically()");
        LogsActivity.appendLog("WatchDogService: ", "registerNetWorkChangeReceverProgramitically()");


        if(networkChangeReceiver != null) {

            return;
        }

        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();


                Log.e("WatchDogService: ", "registerNetWorkChangeReceverProgramitically().onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "registerNetWorkChangeReceverProgramitically().onReceive()");


                startWatchDogService(context);

                wakeLock.release();
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);


        registerReceiver(networkChangeReceiver, intentFilter);
    }


    void unregisterNetworkChangeReceiver() {

        unregisterReceiver(networkChangeReceiver);
        networkChangeReceiver = null;
    }


    /**
     * On connectivity changes it hands the event to MainActivity.handleGpsStateChange instead of
     * restarting this service.
     */
    void registerNetworkStateReceiver() {


        Log.e("WatchDogService: ", "registerNetworkChangeReceiver2Programitically()");
        LogsActivity.appendLog("WatchDogService: ", "registerNetworkChangeReceiver2Programitically()");


        if(networkStateReceiver != null) {

            return;
        }


        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();


                Log.e("WatchDogService: ", "registerNetworkChangeReceiver2Programitically().onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "registerNetworkChangeReceiver2Programitically().onReceive()");


                MainActivity.handleGpsStateChange(context);


                wakeLock.release();
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);


        registerReceiver(networkStateReceiver, intentFilter);
    }


    void unregisterNetworkStateReceiver() {

        unregisterReceiver(networkStateReceiver);
        networkStateReceiver = null;
    }


    /**
     * Location provider changes, such as GPS being switched on or off, restart the watchdog, and
     * startMainServiceIfReady then checks GPS again.
     */
    void registerGpsStateReceiver() {


        Log.e("WatchDogService: ", "registerGpsOnOffReceiverProgramitically()");
        LogsActivity.appendLog("WatchDogService: ", "registerGpsOnOffReceiverProgramitically()");


        if(gpsStateReceiver != null) {

            return;
        }


        gpsStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();


                Log.e("WatchDogService: ", "registerGpsOnOffReceiverProgramitically().onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "registerGpsOnOffReceiverProgramitically().onReceive()");


                startWatchDogService(context);

                wakeLock.release();
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        // Given as a string; it is the action that LocationManager.PROVIDERS_CHANGED_ACTION names.
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


        registerReceiver(gpsStateReceiver, intentFilter);
    }


    void unregisterGpsStateReceiver() {

        unregisterReceiver(gpsStateReceiver);
        gpsStateReceiver = null;
    }


    /**
     * Restarts the watchdog on the two listed boot-related actions, under a short partial wake
     * lock.
     */
    void registerBootUpReceiver() {


        Log.e("WatchDogService: ", "registerBootupReceiverProgramitically()");
        LogsActivity.appendLog("WatchDogService: ", "registerBootupReceiverProgramitically()");


        if (bootUpReceiver != null) {

            return;
        }


        bootUpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();


                Log.e("WatchDogService: ", "registerBootupReceiverProgramitically().onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "registerBootupReceiverProgramitically().onReceive()");


                startWatchDogService(context);

                wakeLock.release();
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        intentFilter.addAction(Intent.ACTION_REBOOT);


        registerReceiver(bootUpReceiver, intentFilter);
    }


    void unregisterBootUpReceiver() {

        unregisterReceiver(bootUpReceiver);
        bootUpReceiver = null;
    }


    /**
     * The first call creates the listener and the SensorManager, and later calls reuse both. Each
     * path resets peak, least and delta before registering at the fastest rate, so the values
     * describe only the new window. A failed registration, a missing sensor service or any
     * exception forces delta to 1 (moving) and shows the no-sensor warning once.
     */
    static void initAccelerationSensor(final Context context) {

        try {

            Log.e("WatchDogService", "initAndRegisterAccelerationSensorEventListener()");
            LogsActivity.appendLog("WatchDogService", "initAndRegisterAccelerationSensorEventListener()");


            if (sensorManager != null) {

                resetAccelerationValues();

                // registerListener returns false when getDefaultSensor finds no accelerometer and
                // returns null.
                if (!sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)) {

                    Log.e("WatchDogService: ", "failed to init the Sensor..!");
                    LogsActivity.appendLog("WatchDogService: ", "failed to init the Sensor..!");

                    fixWhenAccelerometerAbsent();

                    sensorRegistered = false;

                } else {

                    sensorRegistered = true;

                }
            } else {

                accelCurrent = 0;

                sensorListener = new SensorEventListener() {

                    // Each sample updates the tilt, then the magnitude sqrt(x²+y²+z²), which stays
                    // near gravity at rest. Example: samples of 9.7, 10.9 and 9.5 give a peak of
                    // 10.9, a least of 9.5 and a delta of 1.4, which counts as moving.
                    @Override
                    public void onSensorChanged(SensorEvent event) {

                        updateInclination(event);

                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        accelCurrent = (float) Math.sqrt(x * x + y * y + z * z);

                        if (accelCurrent > peakAcceleration) {

                            peakAcceleration = accelCurrent;
                        }


                        // Zero marks the least value as unset. It starts from peak, which after
                        // the first sample equals that sample.
                        if (leastAcceleration == 0) {

                            leastAcceleration = peakAcceleration;
                        }


                        if (accelCurrent < leastAcceleration) {

                            leastAcceleration = accelCurrent;
                        }


                        accelerationDelta = peakAcceleration - leastAcceleration;

                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                        Log.e("WatchDogService: ", "onAccuracyChanged()");
                        LogsActivity.appendLog("WatchDogService: ", "onAccuracyChanged()");
                    }
                };

                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                if (sensorManager != null) {

                    resetAccelerationValues();

                    if (!sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)) {

                        Log.e("WatchDogService: ", "failed to init the Sensor..!");
                        LogsActivity.appendLog("WatchDogService: ", "failed to init the Sensor..!");

                        fixWhenAccelerometerAbsent();

                        sensorRegistered = false;

                    } else {

                        sensorRegistered = true;

                    }
                } else {

                    Log.e("WatchDogService: ", "mSensorManager is null..!");
                    LogsActivity.appendLog("WatchDogService: ", "mSensorManager is null..!");


                    // Same fallback as fixWhenAccelerometerAbsent: with no sensor service the
                    // device counts as moving.
                    accelerationDelta = 1;
                    notifyNoMotionSensor();

                    sensorRegistered = false;

                }
            }
        } catch (Exception e) {

            Log.e("WatchDogService", "Exception in initAndRegisterAccelerationSensorEventListener()");
            LogsActivity.appendLog("WatchDogService", "Exception in initAndRegisterAccelerationSensorEventListener()");

            accelerationDelta = 1;
            notifyNoMotionSensor();

            sensorRegistered = false;

        }

    }


    /**
     * Zeroing leastAcceleration re-arms the unset check in onSensorChanged.
     */
    static void resetAccelerationValues() {

        peakAcceleration = 0f;
        leastAcceleration = 0f;
        accelerationDelta = 0f;
    }


    /**
     * With no sensor the device is assumed to be moving, so readAccelerationAndProceed picks a
     * moving delay instead of switching on backoff, unless flatOnSurface is still set from earlier
     * samples.
     */
    static void fixWhenAccelerometerAbsent() {

        Log.e("WatchDogService: ", "fixWhenAccelerometerAbsent()");
        LogsActivity.appendLog("WatchDogService: ", "fixWhenAccelerometerAbsent()");

        accelerationDelta = 1;

        notifyNoMotionSensor();
    }


    /**
     * Corrects the raw delta before the alarm decision. A low delta (under 1) can still become
     * moving through a tilt change of more than 3 degrees between paired calls, a recent speed
     * above 10 km/h, or the first switch between flat and not flat. A high delta while flat on a
     * surface is reset to 0 unless the recent speed marks it as moving.
     */
    static void fixWhenTravellingWithoutJerk() {


        Log.e("WatchDogService: ", "fixWhenTravellingWithoutJerk()");
        Log.e("WatchDogService", "mAmIFlatOnSurface == " + flatOnSurface);
        Log.e("WatchDogService", "inclination == " + inclination);

        LogsActivity.appendLog("WatchDogService: ", "fixWhenTravellingWithoutJerk()");
        LogsActivity.appendLog("WatchDogService", "mAmIFlatOnSurface == " + flatOnSurface);
        LogsActivity.appendLog("WatchDogService", "inclination == " + inclination);


        if(accelerationDelta < 1) {


            redefineAccelerationDeltaBasedOnInclination();

            fixAccelerationDeltaUsingSpeed();

            fixWhenNotFlat();
            fixWhenFlatOnSurface();

        }
        else {

            if(flatOnSurface) {

                // Set to 0, so this read counts as stationary unless the speed check sets it back
                // to 1.
                accelerationDelta = 0;


                fixAccelerationDeltaUsingSpeed();
            }

        }


        Log.e("WatchDogService: ", "mAccelerationDelta-fixed == " + accelerationDelta);
        LogsActivity.appendLog("WatchDogService: ", "mAccelerationDelta-fixed == " + accelerationDelta);



    }


    /**
     * Uses MainService.lastLocation only if it is less than 400 s old. getSpeed is in m/s.
     * Example: 3 m/s becomes 10.8 km/h and marks moving, while 2.5 m/s becomes 9 km/h and leaves
     * delta unchanged.
     */
    static void fixAccelerationDeltaUsingSpeed() {

        Log.e("WatchDogService: ", "fixAccelerationDeltaUsingPastFiveMinutesSpeed()");
        LogsActivity.appendLog("WatchDogService: ", "fixAccelerationDeltaUsingPastFiveMinutesSpeed()");


        if( MainService.lastLocation != null) {

            // Age of the last fix in milliseconds; getTime is the wall-clock time of the fix.
            long nowLocationTimeDelta = System.currentTimeMillis() - MainService.lastLocation.getTime();
            int nowLocationCoolDuration = 400; //Seconds

            if (nowLocationTimeDelta < nowLocationCoolDuration * 1000) {

                // moving if the last speed is above 10 km/h
                if ((MainService.lastLocation.getSpeed() / 1000) * 3600 > 10) {

                    accelerationDelta = 1;
                }

            }
        }

    }




    /**
     * Works in pairs of calls: the first call stores the current inclination, and the second
     * compares against it. Example: a saved 10 and a current 15 give a difference of 5, which is
     * more than 3, so the device counts as moving; the next call then stores a new value. A call
     * in the storing phase never changes delta.
     */
    static void redefineAccelerationDeltaBasedOnInclination() {

        Log.e("WatchDogService: ", "redefineAccelerationDeltaBasedOnInclination()");
        LogsActivity.appendLog("WatchDogService: ", "redefineAccelerationDeltaBasedOnInclination()");

        if(captureInclinationNext == true) {

            savedInclination = inclination;

            captureInclinationNext = false;
        }
        else {

            captureInclinationNext = true;

            int inclinationDelta = Math.abs(inclination - savedInclination);

            Log.e("WatchDogService: ", "inclinationDelta == " + inclinationDelta);
            LogsActivity.appendLog("WatchDogService: ", "inclinationDelta == " + inclinationDelta);


            if(inclinationDelta > 3) {

                accelerationDelta = 1;
            }

        }

    }



    /**
     * Forces moving only on the first call after the device stops lying flat. Later calls return
     * early until fixWhenFlatOnSurface has seen flat again.
     */
    static void fixWhenNotFlat() {

        if(notFlatSince == true) {

            return;
        }


        if(flatOnSurface == false) {

            notFlatSince = true;
            flatSince = false;

            accelerationDelta = 1;
        }


    }



    /**
     * Mirror of fixWhenNotFlat. Both flags start false, so the first posture seen in either
     * direction counts as a change.
     */
    static void fixWhenFlatOnSurface() {

        if(flatSince == true) {

            return;
        }


        if(flatOnSurface == true)  {


            flatSince = true;
            notFlatSince = false;

            accelerationDelta = 1;
        }


    }


    /**
     * Computes the tilt from the z axis as the acos of the normalized z component, in degrees.
     * Example: (0, 0, 9.8) gives 0 (flat, face up), (0, 9.8, 0) gives 90 (upright), and (0, 0,
     * -9.8) gives 180 (face down).
     */
    static void updateInclination(SensorEvent event) {

        // Works on a copy, because onSensorChanged reads event.values after this call and would
        // see normalized values otherwise.
        float[] values = event.values.clone();

        double norm_Of_g = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);

        // Normalize the accelerometer vector
        values[0] = values[0]  / (float) norm_Of_g;
        values[1] = values[1]  / (float) norm_Of_g;
        values[2] = values[2]  / (float) norm_Of_g;

        inclination = (int) Math.round(Math.toDegrees(Math.acos(values[2])));

        // Example: an inclination of 10 or 170 counts as flat, while 15 does not.
        if(inclination < 15 || inclination > 165) {


            flatOnSurface = true;

        }
        else {

            flatOnSurface = false;

        }




    }




    /**
     * Warns only while the service exists. The flag is cleared only when a toast is attempted, so
     * a call without an instance leaves the warning for a later call.
     */
    static void notifyNoMotionSensor() {


        // Toast
        if(instance != null) {

            if (showNoMotionWarning) {


                showNoMotionWarning = false; // show this warning only once


                instance.showToast("This device don't have motion sensor. So it affects the GS Power Saver.\nTo save battery please turn off the GPS when you keep this device stationary for long time.");

            }
        }

    }


    /**
     * Stops sampling after each read window, so the sensor does not run between alarms. Exceptions
     * are logged and ignored.
     */
    static void unregisterSensorListener() {


        Log.e("WatchDogService: ", "unRegisterSensorListener()");
        LogsActivity.appendLog("WatchDogService: ", "unRegisterSensorListener()");


        try {
            if(sensorManager != null) {

                sensorManager.unregisterListener(sensorListener);
            }

        } catch (Exception e1) {

            Log.e("WatchDogService: ", "Exception in unRegisterSensorListener()");
            LogsActivity.appendLog("WatchDogService: ", "Exception in unRegisterSensorListener()");
        }

    }


    /**
     * Runs the read on a new thread, with a wake lock only around the setup. The one-second window
     * itself runs on the main thread under the static wakeLock.
     */
    static void readAccelerationThreaded(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                WakeLock wl = null;

                if(MainActivity.enablePreventCpuSleep) {

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                    wl.acquire();
                }

                readAccelerationAndProceed(context);

                if(wl != null) {

                    wl.release();
                }

            }
        }).start();

    }


    /**
     * Registers the sensor, then, on the main thread, waits through GeoUtils.postCallback with
     * 1000 ms while samples accumulate. It then corrects delta and chooses the next watchdog
     * delay. Moving resets the delay starting from 10 s, while stationary only sets backoff and
     * leaves the delay as it is. At the end the listener is unregistered and the window's wake
     * lock is released.
     */
    static void readAccelerationAndProceed(final Context context) {

        Log.e("WatchDogService", "readAFewSecondsOfAccelerationAndProceed()");
        LogsActivity.appendLog("WatchDogService", "readAFewSecondsOfAccelerationAndProceed()");


        initAccelerationSensor(context);


        // The service may be gone when the alarm fires, so a handler is created here if needed.
        if(mainHandler == null) {

            mainHandler = new Handler(Looper.getMainLooper());
        }


        mainHandler.post(new Runnable() {
            @Override
            public void run() {


                // This static wake lock stays held for the whole window and is released in the
                // callback below.
                if(MainActivity.enablePreventCpuSleep) {

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                    wakeLock.acquire();
                }


                GeoUtils.postCallback(1 * 1000, new GeoUtils.Callback() {
                                @Override
                                public void onFinished() {


                                    Log.e("WatchDogService", "mAccelCurrent == " + accelCurrent);
                                    Log.e("WatchDogService", "mPeakAcceleration == " + peakAcceleration);
                                    Log.e("WatchDogService", "mLeastAcceleration == " + leastAcceleration);
                                    Log.e("WatchDogService", "mAccelerationDelta == " + accelerationDelta);

                                    LogsActivity.appendLog("WatchDogService", "mAccelCurrent == " + accelCurrent);
                                    LogsActivity.appendLog("WatchDogService", "mPeakAcceleration == " + peakAcceleration);
                                    LogsActivity.appendLog("WatchDogService", "mLeastAcceleration == " + leastAcceleration);
                                    LogsActivity.appendLog("WatchDogService", "mAccelerationDelta == " + accelerationDelta);


                                    fixWhenTravellingWithoutJerk();


                                    // Moving: clear the backoff and pick a delay. Each later
                                    // matching check overwrites the earlier one, so the last true
                                    // flag wins. The travel and walking caps run last and override
                                    // everything. For example, veryFar gives 300 s and
                                    // travel mode then caps it at 30 s; with both modes on, the
                                    // walking cap of 20 s applies.
                                    if(accelerationDelta >= 1) {

                                        alarmDelayBackoff = false;

                                        // Starts from 10 s each time motion is seen, so any delay
                                        // grown by backoff is discarded.
                                        wdAlarmDelay = 10 * 1000; // = 10 Seconds


                                        if (ProximityState.hereForLongTime) {

                                            Log.e("WatchDogService", "mPowerSave-IamHere-IsActive");
                                            LogsActivity.appendLog("WatchDogService", "mPowerSave-IamHere-IsActive");

                                            wdAlarmDelay = 30 * 1000; // 30 Seconds
                                        }

                                        if (ProximityState.nearFar) {

                                            Log.e("WatchDogService", "mPowerSave-IamNearFar-IsActive");
                                            LogsActivity.appendLog("WatchDogService", "mPowerSave-IamNearFar-IsActive");

                                            wdAlarmDelay = 30 * 1000; // 30 Seconds
                                        }

                                        if (ProximityState.far) {

                                            Log.e("WatchDogService", "mPowerSave-IamFar-IsActive");
                                            LogsActivity.appendLog("WatchDogService", "mPowerSave-IamFar-IsActive");

                                            wdAlarmDelay = 40 * 1000; // 40 Seconds
                                        }

                                        if (ProximityState.veryFar) {

                                            Log.e("WatchDogService", "mPowerSave-IamVeryFar-IsActive");
                                            LogsActivity.appendLog("WatchDogService", "mPowerSave-IamVeryFar-IsActive");

                                            wdAlarmDelay = 300 * 1000;  // = 300 Seconds = 5 Mins
                                        }


                                        // timeToStopUpdates is scaled by 1000 into milliseconds. A value
                                        // of 60 makes the delay 60000 ms when that is longer than
                                        // the delay chosen so far.
                                        if (ProximityState.timeToStopUpdates * 1000 > wdAlarmDelay) {

                                            Log.e("WatchDogService", "mPowerSave-mAmINearFarIntelligentDelaySeconds-IsActive");
                                            LogsActivity.appendLog("WatchDogService", "mPowerSave-mAmINearFarIntelligentDelaySeconds-IsActive");

                                            wdAlarmDelay = (long) (ProximityState.timeToStopUpdates * 1000);
                                        }


                                        if (MainActivity.enableTravelMode && wdAlarmDelay > 30 * 1000) {

                                            wdAlarmDelay = 30 * 1000; // 30 Seconds
                                        }


                                        if (MainActivity.enableWalkingMode && wdAlarmDelay > 20 * 1000) {

                                            wdAlarmDelay = 20 * 1000; // 20 Seconds
                                        }


                                        Log.e("WatchDogService", "mWdAlarmDelay-Seconds == " + wdAlarmDelay / 1000);
                                        LogsActivity.appendLog("WatchDogService", "mWdAlarmDelay-Seconds == " + wdAlarmDelay / 1000);
                                    }
                                    else {

                                        // stationary: let the alarm delay grow on each alarm
                                        alarmDelayBackoff = true;
                                    }


                                    // Unregistering here ends the sample window in both the moving
                                    // and the stationary case.
                                    unregisterSensorListener();


                                    if(wakeLock != null) {

                                        wakeLock.release();
                                        wakeLock = null;
                                    }

                                }
                            });
            }
            });

    }


    /**
     * Starts the motion-check chain: on API 19+ a one-shot alarm every 20 s that
     * AlarmAccelerometer reschedules, and below API 19 a repeating alarm every 20 s. Its
     * PendingIntent targets AlarmAccelerometer, so it does not replace the Alarm chain.
     */
    public void setAlarmAccelerometer(Context context) {

        Log.e("WatchDogService: ", "setAlarmAccelerometer()");
        LogsActivity.appendLog("WatchDogService: ", "setAlarmAccelerometer()");

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent i = new Intent(context,AlarmAccelerometer.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);


        if(Build.VERSION.SDK_INT >= 19) {

            setAlarmAccelerometerApi19(context);
        } else {

            int delay = 20; //20 Seconds

            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, delay * 1000, pi);
        }

    }


    /**
     * Same scheme as setAlarmApi19 with a fixed 20 s: exact in walking or travel mode, otherwise
     * fired between 20 and 30 s from now.
     */
    @SuppressLint("NewApi")
    public static void setAlarmAccelerometerApi19(Context context) {

        Log.e("WatchDogService: ", "setAlarmAccelerometer_Api19()");
        LogsActivity.appendLog("WatchDogService: ", "setAlarmAccelerometer_Api19()");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        PendingIntent pi;
        Intent intent = new Intent(context, AlarmAccelerometer.class);

        pi = PendingIntent.getBroadcast(context, 0, intent, 0);


        alarmManager.cancel(pi);

        int delay = 20; //20 Seconds

        if(MainActivity.enableWalkingMode || MainActivity.enableTravelMode) {

            if (Build.VERSION.SDK_INT >= 23) {

                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, pi);
            } else {

                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, pi);
            }

        } else {

            //Inexact alarm, with a window of half the target delay.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay*1000, delay*500 /*1/2 of delay*/, pi);
        }


    }


    /**
     * Opens the permission activity in a new task when any of the checked permissions is missing.
     */
    static void startPermissionRequestIfNeeded(Context context) {

        if( ! hasLocationPermissions(context)) {

            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }

    }


    /**
     * All six listed permissions must be granted; one missing one gives false, which blocks both
     * MainService and the GPS dialog.
     */
    static boolean hasLocationPermissions(Context context) {


        // Runtime permissions exist only from API 23; below that they are granted at install.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;
        }


        return (  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED );
    }


    /**
     * Posts to the main thread, because this can be called from worker threads such as the one in
     * startMainServiceIfReady, and a toast needs a looper thread. It also returns early when
     * toasts are turned off.
     */
    private void showToast(final String message) {

        if( ! MainActivity.enableToastNotifications) { return; }

        if(toastsDisabled) { return; }

        toastMessage = message;

        if(mainHandler != null) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(instance, toastMessage, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }


    /**
     * Static nested receiver that does the same as the runtime power-save receiver: it restarts
     * the watchdog under a short wake lock.
     */
    public static class PowerSaveModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.e("WatchDogService: ", "PowerSaveModeReceiver.onReceive()");
            LogsActivity.appendLog("WatchDogService: ", "PowerSaveModeReceiver.onReceive()");

            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();


            startWatchDogService(context);

            wakeLock.release();
        }
    }


    /**
     * Starts the watchdog from three separate threads when no instance exists, and once more
     * through GeoUtils.postCallback with 6000 ms if the instance is still missing. Each thread
     * checks instance separately, so one broadcast can issue more than one start request.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {


            Log.e("WatchDogService: ", "NetworkChangeReceiver.onReceive()");
            Log.e("WatchDogService", "NetworkChangeReceiver.onReceive(intent.action == " + intent.getAction() + ")");


            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(instance == null) {

                        // From Android 8 a background app may only start a foreground service,
                        // which startWatchDogService does there.
                        startWatchDogService(context);
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            GeoUtils.postCallback(6000 /* 6 Secs */, new GeoUtils.Callback() {
                                @Override
                                public void onFinished() {

                                    if(instance == null) {

                                        startWatchDogService(context);
                                        return;
                                    }

                                }
                            });
                        }
                    });
                }
            }).start();


            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(instance == null) {

                        startWatchDogService(context);
                    }


                }
            }).start();


            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(instance == null) {

                        startWatchDogService(context);
                    }


                }
            }).start();


        }


    }


    /**
     * Each firing restarts the watchdog, grows the delay when backoff is on, and schedules the
     * next firing. Example with backoff: 295 s becomes 300 s, and 300 s stays at 300 s. Errors
     * from the start call are caught, so rescheduling still happens.
     */
    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {


            try {

                Log.e("WatchDogService: ", "Alarm.onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "Alarm.onReceive()");


                WakeLock wakeLock = null;

                if(MainActivity.enablePreventCpuSleep) {

                    PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                    wakeLock.acquire();
                }


                try {

                    startWatchDogService(context);
                } catch (Exception e) {

                    e.printStackTrace();

                }


                if(alarmDelayBackoff) {

                    wdAlarmDelay = wdAlarmDelay + 5 * 1000;

                    if(wdAlarmDelay > 300 * 1000) {

                        wdAlarmDelay = 300 * 1000; // 300 Seconds
                    }
                }


                // On API 19+ the alarm is one-shot, so every alarm must schedule the next. Below
                // 19, setAlarm re-issues the repeating alarm with the new delay, replacing the
                // old one with the same PendingIntent.
                if (Build.VERSION.SDK_INT >= 19) {

                    setAlarmApi19(context);
                }
                else {

                    setAlarm(context);
                }


                if(wakeLock != null) {

                    wakeLock.release();
                }

            } catch (Exception e) {

                e.printStackTrace();

            }


        }


    }


    /**
     * Starts a motion read and re-arms itself. The read's outcome reaches the next Alarm through
     * alarmDelayBackoff and wdAlarmDelay.
     */
    public static class AlarmAccelerometer extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {


            Log.e("WatchDogService: ", "AlarmAccelerometer.onReceive()");
            LogsActivity.appendLog("WatchDogService: ", "AlarmAccelerometer.onReceive()");


            WakeLock wakeLock = null;

            if(MainActivity.enablePreventCpuSleep) {

                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wakeLock.acquire();
            }


            // Returns at once; the read continues on its own thread and then on the main thread,
            // which take their own wake locks.
            readAccelerationThreaded(context);


            // Below API 19 the repeating alarm from setAlarmAccelerometer keeps firing by itself,
            // so only the one-shot path is rescheduled here.
            if (Build.VERSION.SDK_INT >= 19) {

                setAlarmAccelerometerApi19(context);
            }


            if(wakeLock != null) {

                wakeLock.release();
            }

        }

    }


    /**
     * Restarts the watchdog on a boot broadcast. Exceptions are printed instead of being thrown to
     * the system.
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            try {

                Log.e("WatchDogService: ", "BootUpReceiver.onReceive()");
                LogsActivity.appendLog("WatchDogService: ", "BootUpReceiver.onReceive()");

                startWatchDogService(context);
            }
            catch(Exception e) {

                e.printStackTrace();
            }


        }
    }


}
