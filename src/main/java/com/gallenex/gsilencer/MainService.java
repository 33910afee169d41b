/*
 * Switches the phone's ringer mode and Do Not Disturb interruption filter when GPS fixes enter or
 * leave enabled saved locations, then restores the saved or normal modes on exit; it also drives
 * automatic walk and travel vibrate modes from speed and acceleration. Fixes arrive through the
 * fused location API of Google Play Services (startGpsFlowIfPossible, then onConnected,
 * startLocationUpdates and onLocationChanged), while GpsStatus events from LocationManager record
 * whether the latest fix used satellites. Each fix chooses between executeGSilencerCore and
 * executeGSilencerCoreExtra, which run on new threads, and then refreshes the ProximityState
 * flags. Saved locations are parallel string lists on WatchDogService indexed together, and
 * settings are static flags on MainActivity. Most state here is static so static helpers and other
 * components can read it, and the pre-entry modes persist in the SharedPreferences file named by
 * preferencesName between an apply and its restore.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

// Service that receives GPS fixes through Google Play Services and switches the ringer and
// interruption modes when the device enters or leaves one of the saved locations.
public class MainService extends Service implements GpsStatus.Listener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Partial wake lock, taken in onStartCommand only when MainActivity.enablePreventCpuSleep is
	 * set and released in onDestroy; the null check stops repeated start commands from acquiring a
	 * second lock.
	 */
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Static, so onCreate and onDestroy reset it explicitly; showForegroundNotification sets it
	 * after startForeground so later start commands skip rebuilding the foreground notification.
	 */
	public static boolean foregroundStarted;
	// Reference to this instance
	public static MainService instance;
	// Used to handle Toast / Showing messages
	private static Toast toast;
	/**
	 * Main-looper handler that showToast posts to, because the core threads call showToast off the
	 * main thread; onDestroy nulls it together with instance.
	 */
	public static Handler mainHandler;
	/**
	 * Status string rewritten at each step of the connection flow, for example "Stopped" by
	 * removeLocationUpdates and "Failed..!" by onConnectionFailed.
	 */
	private static String statusText = "???";
	// Set while a GoogleApiClient connection attempt is in progress
	boolean connectingApi = false;

	// String constants.
	String oldLabel = "Old";
	String interruptedLabel = "Interrupted";
	String cachedLabel = "Cached";
	/**
	 * Decimal count of satellites listed in the latest GpsStatus, written by updateGpsStatus.
	 */
	String satelliteCountText = "??";
	String distanceLabel = "0 Meters";
	String disconnectedLabel = "Disconnected";

	// Location related settings
	LocationRequest locationRequest;
	// Location info and status of location retrieval
	static Location lastLocation;
	/**
	 * Reset together with lastLocation to an empty GPS-provider Location in onConnected.
	 */
	Location location;
	boolean gpsStatusFlag = false;
	float distanceBuffer[] = new float[5];
	/**
	 * Set by updateGpsStatus when any satellite in the latest GpsStatus was used in a fix;
	 * onLocationChanged and processTravellingMode trust a fix only when it is true. It is
	 * refreshed by status events, so it reflects the most recent status event rather than the fix
	 * currently being processed.
	 */
	boolean lastFixUsedSatellite = false;

	// Counts core runs while walk or travel mode is enabled
	static int skipCounter;
	/**
	 * Starts at 5 so the first interruption notifies (5 % 5 == 0); onGpsStatusChanged increments
	 * it after each interruption, so 5 notifies, 6 to 9 stay quiet and 10 notifies again.
	 * cancelGpsInterruptedNotification puts it back to 5.
	 */
	static long interruptNotifyCounter = 5;
	/**
	 * Consecutive fixes that used no satellite and were not accurate enough; cleared on a
	 * satellite fix or each time it reaches noFixLimit.
	 */
	static int noFixCounter;
	/**
	 * Each time noFixCounter reaches the limit, the limit drops by one down to 3, so spells
	 * without a fix stop updates sooner: after 10 misses, then 9, and so on down to 3. A satellite
	 * fix restores it to 10.
	 */
	static int noFixLimit = 10;

	// Reference to this application's GoogleApiClient
	GoogleApiClient googleApiClient;
	/**
	 * Fetched lazily; removeGpsStatusListener unregisters this service and nulls it, so the next
	 * initLocationManager fetches it again and re-registers.
	 */
	LocationManager locationManager;
	Dialog dialog = null;

	// Various flags used for processing of location and activating/deactivating various modes
	// ringerKeyName is the key name used for saving ringer type
	static String ringerKeyName = "rt.key";
	// interruptionKeyName is the key name used for saving interruption type
	static String interruptionKeyName = "it.key";
	// preferencesName is the name used for creating preferences file
	static String preferencesName = "irt.name";
	// Set when the ringer / interruption mode of a location has been applied
	static boolean coreApplied;
	/**
	 * Cleared together with pendingHereCheck whenever a location's mode is applied.
	 */
	static boolean pendingSilence;
	static boolean pendingRestore;
	/**
	 * Set by the core's leaving branch after it restores the modes and cleared when a location is
	 * applied again, so a restore runs only once per exit.
	 */
	static boolean pendingHereCheck;
	// Prevents the extra core from applying a location twice in a row
	static boolean extraRunning;

	/**
	 * Time in ms of the first walking-speed fix in the current measure; 0 means no measure is
	 * running. Walk mode turns on once a walking fix arrives more than 20 s after it.
	 */
	static long walkActivateStart;
	/**
	 * Time in ms of the first non-walking fix seen while walk mode was on or being measured; 0
	 * means none. Walk mode turns off after more than 60 s.
	 */
	static long walkDeactivateStart;
	/**
	 * Public and static so other components can read whether walk mode is on; cleared by
	 * resetModeState when a location is applied.
	 */
	public static boolean walkModeActive;
	/**
	 * Time in ms of the first accepted fast fix (above 15 km/h); travel mode turns on once a fast
	 * fix arrives more than 30 s later.
	 */
	static long travelActivateStart;
	/**
	 * Time in ms of the first slow fix while travel mode was on or being measured; travel mode
	 * turns off after more than 90 s.
	 */
	static long travelDeactivateStart;
	/**
	 * Set only by processTravellingMode; while it is true processWalkingMode clears its own timers
	 * and does nothing.
	 */
	public static boolean travelModeActive;
	/**
	 * Start of the current 5-minute stay window in isHereForLongTime; 0 makes the next call open a
	 * new window at the current fix.
	 */
	static long hereSinceTime;
	static long lastHereCheckTime;
	/**
	 * Copy of the fix taken when the stay window opened; the current fix is measured against it.
	 */
	static Location hereLocation;
	/**
	 * Key in the default SharedPreferences, not in the preferencesName file, marking that a
	 * location's mode is in effect. It is written asynchronously by setDndAppliedFlag and
	 * clearDndAppliedFlag and read by isDndAppliedFlagSet.
	 */
	static String dndAppliedKey = "was.there.a.k";

	/**
	 * One flag per saved location, parallel to WatchDogService.locationNames.
	 * checkLocationIntersections allocates it, reallocates it with all flags false when the count
	 * of saved locations changes, and leaves only the last intersecting location marked.
	 */
	public static boolean[] activeLocations;
	/**
	 * Index whose mode was last applied, or -1 for none; checkLocationIntersectionsCached compares
	 * against it so a location's mode is applied once per entry. Each restore resets it to -1.
	 */
	public static int lastActiveIndex = -1;

	/**
	 * Radius of the last intersected location. With a location active it is the accuracy limit for
	 * leaving when preventFaultyDeactivation is off, and it is the stay radius used by
	 * getActiveOrLowestRadius.
	 */
	static int lastRadius;
	/**
	 * Set when the GPS interrupted notification is posted, so cancelGpsInterruptedNotification can
	 * return early when nothing is shown.
	 */
	static boolean gpsInterruptedShown;
	/**
	 * Text of the latest message; the foreground notification shows it when it is first built.
	 */
	public static String notificationText = "GPS Silencer";

	// Notifications
	static Notification gpsInterruptedNotification;
	/**
	 * Last Notification object posted under id 62791, either the foreground one or a message, kept
	 * so setNotificationsNoClear and setNotificationsOngoing can change its flags.
	 */
	static Notification coreNotification;
	static String gpsStatusChannelId = "no_gps_signal";
	static String coreChannelId = "gs_core_operations";
	public static List<String> messageList = new ArrayList<String>();

	// Constants
	final String gmsPackageName = "com.google.android.gms";

	/**
	 * Publishes this instance and the main handler before anything else, so the static helpers
	 * (showToast, showMessageNotification) work from here on, and then registers the GPS status
	 * listener.
	 */
	@Override
	public void onCreate() {
		Log.e("MainService: ", "onCreate()");
		LogsActivity.appendLog("MainService: ", "onCreate()");
		instance = this; // set the instance which can be used to access Service stuff from other places
		mainHandler = new Handler(Looper.getMainLooper());
		// The flag is static and can still be true from an earlier instance, so it is cleared here
		// to let the next start command post the foreground notification.
		foregroundStarted = false;
		initLocationManager();
	}

	/**
	 * Runs on every start request: it keeps the service in the foreground, acquires the optional
	 * wake lock, re-registers the GPS status listener if a teardown removed it, restarts the
	 * location flow and handles pending walk or travel stop requests. START_NOT_STICKY means the
	 * system does not recreate the service after killing it, so another start request is needed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("MainService: ", "onStartCommand()");
		LogsActivity.appendLog("MainService: ", "onStartCommand()");
		// Showing foreground notification in order to prevent service from killing
		showForegroundNotification();

		// Acquired at most once per service instance; the lock has no timeout, so it is held until
		// onDestroy releases it.
		if (MainActivity.enablePreventCpuSleep && wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			wakeLock.acquire();
		}

		// removeLocationUpdatesAndDisconnect nulls locationManager, so this call re-adds the GPS
		// status listener on a restart.
		initLocationManager();
		startGpsFlowIfPossible();
		// Update UI
		refreshUi();
		// Handles walk / travel mode deactivation requests made from WalkTravelActivity
		checkWalkTravelRequests();
		return START_NOT_STICKY;
	}

	/**
	 * Nulling instance and mainHandler turns showToast and showMessageNotification into no-ops
	 * once the service is gone.
	 */
	@Override
	public void onDestroy() {
		Log.e("MainService: ", "onDestroy()");
		LogsActivity.appendLog("MainService: ", "onDestroy()");

		instance = null;
		mainHandler = null;
		foregroundStarted = false;
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Looks the class name up in the running-services list and returns that entry's foreground
	 * flag, or false when the service is not listed at all.
	 */
	public static boolean isServiceForeground(Context context, Class<?> serviceClass) {
		ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return service.foreground;
			}
		}

		return false;
	}

	/**
	 * Below API 26 it returns at once, so the service runs as a plain background service there. On
	 * 26 and above startForeground runs once: the static flag stops repeats within this instance
	 * and the ActivityManager check covers a flag reset while the service is already in the
	 * foreground. The id 62791 is the one showMessageNotification posts to, so later messages
	 * replace the foreground notification's content.
	 */
	@TargetApi(26)
	void showForegroundNotification() {
		if (Build.VERSION.SDK_INT < 26) {
			return;
		}
		if (foregroundStarted) {
			return;
		}
		if (isServiceForeground(this, MainService.class)) {
			return;
		}

		// instance is set in onCreate to this same service, so it is non-null by the time
		// onStartCommand calls this.
		RemoteViews remoteViews = new RemoteViews(instance.getPackageName(),
				R.layout.foreground_service_notification);
		remoteViews.setTextViewText(R.id.message_as_notification_tv_message, notificationText);
		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
		// This step is for Android Oreo users & up
		createCoreNotificationChannel();
		Intent intentNotif = new Intent(instance, MainActivity.class);
		intentNotif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with no flags; tapping opens MainActivity in a fresh task because of
		// NEW_TASK with CLEAR_TASK.
		PendingIntent pIntentNotif = PendingIntent.getActivity(this, 0, intentNotif, 0);
		startForeground(62791, coreNotification =
				new Notification.Builder(instance.getApplicationContext(), coreChannelId)
				.setContentIntent(pIntentNotif)
				.setSmallIcon(R.drawable.ic_notification)
				.setCustomContentView(remoteViews)
				.build());
		foregroundStarted = true;
	}

	/**
	 * Low importance with no sound and no badge keeps the frequent message updates quiet. It is
	 * called on each foreground start, and creating a channel with an existing id does not create
	 * a second channel.
	 */
	@TargetApi(26)
	private void createCoreNotificationChannel() {
		NotificationChannel channel = new NotificationChannel(coreChannelId,
				"Messages & Core", NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("User messages regarding various GS activities and this notification is a mandatory notification imposed by the new android power management rules. (You can disable this by yourself from this page. (GS cannot disable this automatically))");
		channel.setSound(null, null);
		channel.setShowBadge(false);
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(channel);
	}

	/**
	 * Default importance, so interruption alerts rank above the core channel, still silent and
	 * without a badge; created again each time an interruption notification is posted.
	 */
	@TargetApi(26)
	private void createGpsStatusNotificationChannel() {
		NotificationChannel channel = new NotificationChannel(gpsStatusChannelId,
				"GPS Status", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("Current GPS signal status. Appears when the GPS satellites are not in reach right now. (Recommended but not much important. You can disable this from both GS settings page as well as from this page).");
		channel.setSound(null, null);
		channel.setShowBadge(false);
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(channel);

	}

	/**
	 * Acts only while MainActivity.awaitingServiceRestart is set and the activity exists, and
	 * calls disableActiveLocationSafely through runOnUiThread because that method belongs to the
	 * activity's UI.
	 */
	void refreshUi() {
		if (MainActivity.awaitingServiceRestart) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.instance.disableActiveLocationSafely();
					}
				});
			}
		}
	}

	// Connects the GoogleApiClient if GPS is enabled, otherwise stops the updates
	public void startGpsFlowIfPossible() {
		// connectingApi is the only guard against overlapping connects; the early return also
		// skips the GPS check, so turning GPS off while a connect is pending does not tear
		// anything down here.
		Log.e("MainService: ", "startGpsFlowIfPossible()");
		LogsActivity.appendLog("MainService: ", "startGpsFlowIfPossible()");
		// connectingApi is cleared in onConnected or onConnectionFailed. Until then, further calls
		// return here.
		if (connectingApi) { // The previous attempt to connect the Google API has not completed yet
			return;
		}
		// If the googleApiClient is not initialized, call buildGoogleApiClient()
		if (googleApiClient == null) {
			// Built lazily, and built again after disconnectGoogleApi nulls it; a client that
			// never connected is kept and reused.
			buildGoogleApiClient();
		}
		// Only the GPS provider counts here; with it off, updates, the client and the status
		// listener are all torn down instead of connecting.
		if (isGpsEnabled()) {
			if (googleApiClient != null) {   // ensure that the GoogleApiClient is successfully initiated
				if (!googleApiClient.isConnected()) {
					Log.e("MainService: ", "mGoogleApiClient.isConnected()==false.");
					LogsActivity.appendLog("MainService: ", "mGoogleApiClient.isConnected()==false.");
					// Connect to the API
					googleApiClient.connect();
					// Set the connectingApi flag true until the Google API client completes its attempt
					connectingApi = true;
				} else {
					Log.e("MainService: ", "mGoogleApiClient.isConnected()==true");
					LogsActivity.appendLog("MainService: ", "mGoogleApiClient.isConnected()==true");
				}
			} else {
				Log.e("MainService: ", "mGoogleApiClient == null");
				LogsActivity.appendLog("MainService: ", "mGoogleApiClient == null");
			}
		}
		// If Gps is disabled!
		else {
			removeLocationUpdatesAndDisconnect();
		}
	}

	/**
	 * The client is nulled only when it was connected, so the next startGpsFlowIfPossible builds a
	 * fresh one; a client that is not connected is left as it is.
	 */
	void disconnectGoogleApi() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
			googleApiClient = null;
		}
	}

	/**
	 * Unregisters this service and nulls locationManager, so the next initLocationManager fetches
	 * it and registers again.
	 */
	void removeGpsStatusListener() {
		if (locationManager != null) {
			locationManager.removeGpsStatusListener(this);
			locationManager = null;
		}
	}

	/**
	 * The order matters: disconnectGoogleApi nulls the client, after which removeLocationUpdates
	 * would skip its API call, so updates are removed first while the client is still connected.
	 */
	void removeLocationUpdatesAndDisconnect() {
		Log.e("MainService: ", "removeLocationUpdatesAndDisconnectIfRequired");
		LogsActivity.appendLog("MainService: ", "removeLocationUpdatesAndDisconnectIfRequired");
		// Remove the previously specified updates callback
		removeLocationUpdates();
		// Disconnect Google api
		disconnectGoogleApi();
		removeGpsStatusListener();

		// Overwrites the "Stopped" text that removeLocationUpdates just set.
		statusText = "Waiting for real-time GPS data.. ";
		// Below API 26 the service stops itself; from 26 it keeps running in the foreground, and
		// updates resume only when startGpsFlowIfPossible runs again.
		if (Build.VERSION.SDK_INT < 26) {
			stopSelf();
		}
	}


	// GoogleApiClient connect method is asynchronous, the result arrives in the callbacks
	protected synchronized void buildGoogleApiClient() {
		// Registers this service for both connection callbacks and adds only the LocationServices
		// API; the method is synchronized on the service instance.
		Log.e("MainService: ", "buildGoogleApiClient()");
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * High-accuracy requests about once a second with no displacement filter, so fixes keep
	 * arriving even while the device is still.
	 */
	protected void createLocationRequest() {
		Log.e("MainService", "createLocationRequest");
		LogsActivity.appendLog("MainService", "createLocationRequest");
		locationRequest = new LocationRequest();
		locationRequest.setInterval(1000L);      // interval = 1 second
		locationRequest.setFastestInterval(999L);       // fastest interval = 999 ms
		locationRequest.setSmallestDisplacement(0F);         // smallest displacement = 0 meters
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // high accuracy
	}

	/**
	 * Same request at about one fix every 5 seconds.
	 */
	protected void createLocationRequestPowerSave() {
		Log.e("MainService", "createLocationRequestPowerSave");
		LogsActivity.appendLog("MainService", "createLocationRequestPowerSave");
		locationRequest = new LocationRequest();
		locationRequest.setInterval(5000L);      // interval = 5 seconds
		locationRequest.setFastestInterval(4999L);      // fastest interval = 4999 ms
		locationRequest.setSmallestDisplacement(0F);         // smallest displacement = 0 meters
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // high accuracy
	}

	// Called once the Google API Client is connected
	protected void startLocationUpdates() {
		// enableInstantResponse picks the 5-second request; that option also bypasses the paths
		// elsewhere that stop updates, so with it on updates stay running at the slower rate.
		Log.e("MainService: ", "startLocationUpdates");
		LogsActivity.appendLog("MainService: ", "startLocationUpdates");
		if (MainActivity.enableInstantResponse) {
			createLocationRequestPowerSave();
		} else {
			createLocationRequest();
		}
		// Either fine or coarse permission is enough here, whereas initLocationManager and
		// updateGpsStatus check fine permission. Without either no request is made, and the client
		// stays connected.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			showToast(
					"No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions"
			);
			return;
		}

		// Exceptions from the request are printed and swallowed, so statusText below is set even
		// when the request failed.
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		statusText = "Waiting for real-time GPS Data..";
	}

	/**
	 * The API is called only on a connected client; statusText becomes "Stopped" either way.
	 */
	protected void removeLocationUpdates() {
		try {
			if (googleApiClient != null && googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
			}
			statusText = "Stopped";

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Invoked when the connection to Play Services fails
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("MainActivity: ", "onConnectionFailed()");
		LogsActivity.appendLog("MainActivity: ", "onConnectionFailed()");
		// The attempt is over, so the next start may connect again.
		connectingApi = false;
		statusText = "Failed..!";
		showToast("GPS connection attempt was failed!\n\nDid you update the Google Play Services?\n\nDoes the Play Store works properly?");
		// The dialog uses MainActivity's instance as its window context, so with no activity open
		// only the toast appears, and that only when toasts are enabled.
		showUpdateRequiredDialog();
	}


	/**
	 * The button labelled "Play Store" is the negative button and opens the store listing for
	 * gmsPackageName; the positive "Cancel" button has no listener and just dismisses the dialog.
	 */
	void showUpdateRequiredDialog() {
		// Suggests updating Google Play Services from the Play Store
		if (MainActivity.instance == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
		builder.setTitle("Update Required!");
		builder.setMessage(
				"It seems that Google Play Services is not up to date in your device! Please update it and try again." +
				"\n\nWould you like to open the Play Store update page?" +
				"\n\nBeware that new Google Play Services requires a lot of memory and your attempt may fail  if" +
				" your device has less than 445 MB " +
				" of RAM! \n\nSorry for the inconvenience."
			   );
		builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					// The market: scheme goes to an installed store app; startActivity here is the
					// service's own, so FLAG_ACTIVITY_NEW_TASK is required.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + gmsPackageName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// Fallback when no app handles market: URIs, opening the same listing over
					// https in any browser.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + gmsPackageName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		builder.setPositiveButton("Cancel", null);
		builder.show();
	}

	// Invoked when the Google Api Client is connected
	@Override
	public void onConnected(Bundle arg0) {
		Log.e("MainService: ", "onConnected()");
		LogsActivity.appendLog("MainService: ", "onConnected()");
		// When connection is established release the waiting flag
		connectingApi = false;
		// Empty GPS-provider fixes (latitude, longitude and speed all 0) replace the previous
		// ones, so code that reads lastLocation before the first real fix sees these values rather
		// than null or an old fix.
		lastLocation = new Location(LocationManager.GPS_PROVIDER);
		location = new Location(LocationManager.GPS_PROVIDER);
		statusText = "Connected. Waiting for satellites updates..";
		// Start the asynchronous process to retrieve location updates
		startLocationUpdates();
	}

	// If the Google Api Client is suspended
	@Override
	public void onConnectionSuspended(int i) {
		Log.e("MainService: ", "onConnectionSuspended()");
		LogsActivity.appendLog("MainService: ", "onConnectionSuspended()");
		statusText = "Suspended";
	}

	/**
	 * Per-fix pipeline: a pending delete stops the updates but the fix is still processed, the fix
	 * is stored and sent to the map, travel and walk modes are updated, and then one of three
	 * branches runs. A satellite fix may run the core, an accurate non-satellite fix runs the
	 * extra core only when no location is active, and anything else counts toward stopping
	 * updates. The ProximityState flags are refreshed last on every fix.
	 */
	@Override
	public void onLocationChanged(Location locationPassed) {
		Log.e("MainService: ", "onLocationChanged()");
		LogsActivity.appendLog("MainService: ", "onLocationChanged()");
		// deleteInProgress is consumed here, in onGpsStatusChanged and in
		// checkLocationIntersections; whichever sees it first clears it and tears the updates
		// down.
		if (MainActivity.deleteInProgress) {
			MainActivity.deleteInProgress = false;
			removeLocationUpdatesAndDisconnect();
		}
		lastLocation = locationPassed;
		// Send the location to the Google Maps Activity
		GoogleMapsActivity.updateLocation(lastLocation);
		// Travel runs before walk, so processWalkingMode sees travelModeActive as this same fix
		// left it.
		processTravellingMode();
		processWalkingMode();
		Log.e("MainService: ", "Accuracy: " + lastLocation.getAccuracy());
		LogsActivity.appendLog("MainService: ", "Accuracy: " + lastLocation.getAccuracy());
		// getSpeed is in m/s; dividing by 1000 and multiplying by 3600 gives km/h, e.g. 5 m/s
		// gives 18 km/h.
		Log.e("MainService: ", "Speed: " + (lastLocation.getSpeed() / 1000f) * 3600f + "Kph");
		LogsActivity.appendLog("MainService: ", "Speed: " + (lastLocation.getSpeed() / 1000f) * 3600f + "Kph");


		Log.e("MainService: ", "mWasTheLastFixCalculatedUsingSatellite: " + lastFixUsedSatellite);
		if (lastFixUsedSatellite) {
			// A satellite fix resets the event count that onGpsStatusChanged treats as a signal
			// interruption and removes any interruption notification.
			staleStatusCounter = 0;
			cancelGpsInterruptedNotification(instance);
			if (MainActivity.enablePreventFaultyActivation) {
				if (hasActiveLocations()) {
					// Outside a location getBestAccuracy is the distance beyond the nearest edge
					// minus 1 m: radius 100 at 160 m gives 59, so accuracy 40 runs the core.
					// Inside, the value is zero or negative, which no accuracy is below, so only
					// acceleration above 3 runs it.
					if (lastLocation.getAccuracy() < getBestAccuracy()) {
						executeGSilencerCore();
					} else if (WatchDogService.accelerationDelta > 3.0F) {
						executeGSilencerCore();
					} else if (!MainActivity.enableInstantResponse) {
						// When neither test passes with a location active, updates stop unless
						// instant response is on.
						removeLocationUpdatesAndDisconnect();
					}
				} else {
					executeGSilencerCore();
				}
			} else {
				executeGSilencerCore();
			}
			// Clear the GPS fix absence counters
			noFixCounter = 0;
			noFixLimit = 10;
		} else if (lastLocation.getAccuracy() < Math.abs(getBestAccuracy())) {
			cancelGpsInterruptedNotification(instance);
			if (hasActiveLocations() == false) {
				executeGSilencerCoreExtra();
			}
		} else {
			// Remove the updates if there are too many fix absences
			noFixCounter++;
			Log.e("MainService: ", "NoGpsFixCounter = " + noFixCounter);
			LogsActivity.appendLog("MainService: ", "NoGpsFixCounter = " + noFixCounter);
			Log.e("MainService: ", "NoGpsFixCounterLimit = " + noFixLimit);
			LogsActivity.appendLog("MainService: ", "NoGpsFixCounterLimit = " + noFixLimit);
			// Example: the limit is 10; the tenth miss drops it to 9 and resets the counter, so
			// the next stop comes after nine more misses, down to three.
			if (noFixCounter >= noFixLimit) {
				// The limit never goes below 3
				if (noFixLimit > 3) {
					--noFixLimit;
				}
				noFixCounter = 0;
				if (!MainActivity.enableInstantResponse) {
					removeLocationUpdatesAndDisconnect();
				}
			}
		}

		// Distance bands around the nearest saved location in multiples of the highest saved
		// radius (2, 5 and 170 times). Highest radius 100 at 600 m sets nearFar and far but not
		// veryFar; with no saved locations each flag keeps its previous value.
		if (isNearNearestLocations()) {
			ProximityState.nearFar = true;
		} else {
			ProximityState.nearFar = false;
		}
		if (isFarFromNearestLocations()) {
			ProximityState.far = true;
		} else {
			ProximityState.far = false;
		}
		if (isVeryFarFromNearestLocations()) {
			ProximityState.veryFar = true;
		} else {
			ProximityState.veryFar = false;
		}

		// Sets ProximityState.timeToStopUpdates from the distance and speed of this fix.
		decideNearFarIntelligent();

		// isHereForLongTime also advances its own window, so it needs to be called once per fix.
		if (isHereForLongTime()) {
			ProximityState.hereForLongTime = true;
		} else {
			ProximityState.hereForLongTime = false;
		}
	}


	// Decides whether the location updates can be stopped for now
	boolean shouldSkipGpsUpdate() {
		// A true result lets the caller stop updates: with a location active or
		// enableIStayVeryNear set that is immediate; otherwise it depends on how far the fix is
		// from the nearest location's edge.
		if (hasActiveLocations()) {
			return true;
		} else if (MainActivity.enableIStayVeryNear) {
			return true;
		} else {
			// Zero or negative means the fix is inside the nearest location, and so is the empty
			// case: no locations give distance -1 and radius 0 (the highest of none), so -1 also
			// returns true.
			float distanceNotTraveled = getDistanceToNearestLocation() - getRadiusOfNearestLocation();
			if (distanceNotTraveled > 0f) {
				long timeToArrive = -1;
				// A stationary device within 100 m of the edge keeps updates only while
				// WatchDogService.accelerationDelta exceeds 3; farther away they may stop.
				if (lastLocation.getSpeed() == 0) {
					if (distanceNotTraveled < 100) {
						if (WatchDogService.accelerationDelta > 3f) {
							return false;
						} else {
							return true;
						}
					} else {
						return true;
					}
				} else {
					// Arrival time in ms: 400 m at 10 m/s gives 40000, so updates stop only if
					// WatchDogService.wdAlarmDelay is below a quarter of that, 10000.
					timeToArrive = (long) (distanceNotTraveled / lastLocation.getSpeed() * 1000);
				}
				if (WatchDogService.wdAlarmDelay < (timeToArrive / 4)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
	}


	/**
	 * Result of the latest isGpsEnabled() call.
	 */
	boolean isGpsEnabled = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Fetches the manager lazily without registering the GPS status listener, and reports only
	 * whether the GPS provider is enabled.
	 */
	public boolean isGpsEnabled() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		isGpsEnabled = false;
		if (locationManager != null) {
			isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Log.e("GpsService: ", "GPS " + (isGpsEnabled ? "Enabled" : "Disabled"));
			LogsActivity.appendLog("GpsService: ", "GPS " + (isGpsEnabled ? "Enabled" : "Disabled"));
		}
		if (isGpsEnabled == false) {
			Log.e("MainService: ", "Gps Disabled");
		}
		return isGpsEnabled;
	}

	EditText inputField = null;
	TextView statusView = null, detailView = null;

	/**
	 * The listener is added only when this call creates the manager, and needs fine location
	 * permission; without it a toast is shown and no listener is added.
	 */
	void initLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager)
					getSystemService(Context.LOCATION_SERVICE);
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				showToast(
						"No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions"
				);
				return;
			}
			locationManager.addGpsStatusListener(this);
		}
	}

	/**
	 * Reused status object: getGpsStatus with an existing object refills it in place instead of
	 * allocating a new one.
	 */
	GpsStatus gpsStatus = null;
	List<Float> satelliteAccuracies = new ArrayList<Float>();

	/**
	 * Counts the satellites in the latest status and records whether any was used in the fix. The
	 * first fetch needs fine location permission; later calls refill the same object.
	 */
	public void updateGpsStatus() {

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		if (gpsStatus == null) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			gpsStatus = locationManager.getGpsStatus(null);
		} else {
			locationManager.getGpsStatus(gpsStatus);
		}
		int satellites = 0;

		Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
		// Cleared before the loop, so a status in which no satellite was used marks the next fixes
		// as non-satellite.
		lastFixUsedSatellite = false;
		for (GpsSatellite satellite : gpsSatellites) {
			satellites++;
			if (satellite.usedInFix()) {
				lastFixUsedSatellite = true;
			}
		}

		// Every listed satellite is counted, including those not used in the fix.
		satelliteCountText = String.valueOf(satellites);
	}

	/**
	 * GPS status events since the last satellite-based location fix; onLocationChanged resets it
	 * to 0.
	 */
	int staleStatusCounter = 0;

	// Will be called when Gps status changed
	@Override
	public void onGpsStatusChanged(int event) {
		// The event type is not inspected, so every status callback counts toward the interruption
		// threshold.
		Log.e("MainService", "onGpsStatusChanged()");
		LogsActivity.appendLog("MainService", "onGpsStatusChanged()");
		if (MainActivity.deleteInProgress) {
			MainActivity.deleteInProgress = false;
			removeLocationUpdatesAndDisconnect();
		}
		updateGpsStatus();

		// Counts status changes without a satellite fix
		staleStatusCounter++;
		Log.e("MainService", "mRemoveUpdateFromGpsStatusChangedCounter == " + staleStatusCounter);
		LogsActivity.appendLog("MainService", "mRemoveUpdateFromGpsStatusChangedCounter == " + staleStatusCounter);
		// More than 100 status events without a satellite fix count as one interruption; the
		// counter restarts at 0 for the next one.
		if (staleStatusCounter > 100) {
			staleStatusCounter = 0;
			// Let the user know on every fifth interruption

			if (interruptNotifyCounter % 5 == 0) {
				showToast("GPS Signal Interrupted!");
				if (MainActivity.enableGpsInterruptedNotification) {
					showGpsInterruptedNotification("GPS Signal Interrupted.\n(Please Ignore If You Are Indoors)");
				}
			}
			++interruptNotifyCounter;
			// Without instant response, updates stop here only while the WatchDogService sensor is
			// registered; otherwise the method returns and skips the stationary check below.
			if (!MainActivity.enableInstantResponse) {
				if (WatchDogService.sensorRegistered == true) {
					removeLocationUpdatesAndDisconnect();
				} else {
					return;
				}
			}
			// With no fixes arriving, a last known speed of 0 lets both modes run again, and since
			// 0 km/h is neither a walking nor a travel speed their deactivation timers keep
			// advancing.
			if (lastLocation.getSpeed() == 0f) {
				processTravellingMode();
				processWalkingMode();
			}
		}
	}

	/**
	 * Static and posted to the main handler because callers include the core threads. One Toast is
	 * reused, so a new message replaces the text being shown instead of stacking; nothing is shown
	 * when toasts are off or the service is not running.
	 */
	public static void showToast(final String message) {
		if (MainActivity.enableToastNotifications == false) {
			return;
		}
		if (instance != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The reused Toast keeps the context of the instance that created it.
					if (toast != null) {
						toast.setText(message);
						toast.show();
					} else {
						toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});
		}
	}

	// Applies the mode of the location the user is in, or restores the previous mode
	// when the user has left it
	void executeGSilencerCore() {
		Log.e("MainService: ", "executeGSilencerCore");
		LogsActivity.appendLog("MainService: ", "executeGSilencerCore");
		// Each call starts its own thread, and all runs read and write the same static fields.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Inside a location the pre-entry modes are saved only on the first apply, so
				// moving straight from one location to another keeps the original modes for the
				// later restore.
				if (checkLocationIntersections()) {
					extraRunning = false;
					// Save the current ringer mode
					if (!coreApplied) {
						// Saved before applyRingerOrInterruptionMode changes anything, so the
						// stored values are the modes in force beforehand.
						saveRingerMode();
						saveInterruptionFilter();
					}
					applyRingerOrInterruptionMode();
					pendingSilence = false;
					pendingRestore = false;
					pendingHereCheck = false;
					coreApplied = true;
				} else { // OutOfLocations
					// Leaving needs an accurate fix. With preventFaultyDeactivation the accuracy
					// must be below an eighth of getBestAccuracy: radius 100 at 260 m gives 159, a
					// limit near 19.9, so accuracy 15 restores and 30 waits. Without it the
					// accuracy must be below lastRadius.
					if (MainActivity.enablePreventFaultyDeactivation) {
						if (hasActiveLocations() &&
								(lastLocation.getAccuracy() < (getBestAccuracy() / 8)) &&
								!pendingHereCheck) {
							restoreInterruptionFilter();
							restoreRingerMode();
							clearLocationTexts();
							clearActiveLocations();
							pendingHereCheck = true;
							coreApplied = false;
							lastActiveIndex = -1;
						}
					} else if (hasActiveLocations() && lastLocation.getAccuracy() < lastRadius && !pendingHereCheck) {
						restoreInterruptionFilter();
						restoreRingerMode();
						clearLocationTexts();
						clearActiveLocations();
						pendingHereCheck = true;
						coreApplied = false;
						lastActiveIndex = -1;
					}
				}
				// Without instant response each run may stop updates. With walk or travel mode
				// enabled only every second run reaches the check: skipCounter goes 0 to 1 and
				// returns, then 1 to 2 resets to 0 and checks.
				if (MainActivity.enableInstantResponse == false) {
					if (MainActivity.enableWalkingMode || MainActivity.enableTravelMode) {
						if (++skipCounter < 2) {
							return;
						} else {
							skipCounter = 0;
						}
					}
					if (shouldSkipGpsUpdate()) {
						removeLocationUpdatesAndDisconnect();
					}
				}
			}
		}).start();
	}

	// Used for fixes that were not calculated from satellites; a location is applied only
	// when it is intersected twice in a row or with good enough accuracy
	void executeGSilencerCoreExtra() {
		Log.e("MainService: ", "executeGSilencerCoreExtra");
		LogsActivity.appendLog("MainService: ", "executeGSilencerCoreExtra");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Intersections from non-satellite fixes need confirmation. The first sets
				// extraRunning and applies at once only if accuracy is below half the absolute
				// getBestAccuracy: radius 100 at 60 m gives 40, halved to 20, so accuracy 15
				// applies and 25 waits. The waiting run returns with extraRunning still set, so
				// the next intersecting run skips the test and applies.
				if (checkLocationIntersections()) {
					if (extraRunning == false) {
						extraRunning = true;
						// The empty branch falls through to the apply steps below.
						if (lastLocation.getAccuracy() < (Math.abs(getBestAccuracy()) / 2)) {

						} else {
							// The active flags are cleared until the intersection is confirmed.
							clearActiveLocations();
							return;
						}
					}
					// Cleared after any confirmed apply, so the next new intersection must again
					// pass the test or be seen twice.
					extraRunning = false;
					// Save the current ringer mode
					if (!coreApplied) {
						saveRingerMode();
						saveInterruptionFilter();
					}
					applyRingerOrInterruptionMode();
					pendingSilence = false;
					pendingRestore = false;
					pendingHereCheck = false;
					coreApplied = true;
					// The stop-updates check runs only after an apply; a run without an
					// intersection never stops updates here.
					if (MainActivity.enableInstantResponse == false) {
						if (MainActivity.enableWalkingMode || MainActivity.enableTravelMode) {
							if (++skipCounter < 2) {
								return;
							} else {
								skipCounter = 0;
							}
						}
						if (shouldSkipGpsUpdate()) {
							removeLocationUpdatesAndDisconnect();
						}
					}
				}
				// A run with no intersection also ends up here, so a pending confirmation is
				// dropped and the count starts over.
				extraRunning = false;
			}
		}).start();
	}

	// True if the nearest location is farther than twice the highest radius
	boolean isNearNearestLocations() {
		// The loop keeps the smallest distance in meters from the current fix to any saved
		// location; entries whose coordinates fail to parse are skipped.
		Log.e("MainService: ", "amINearFarFromNearestLocations()");
		LogsActivity.appendLog("MainService: ", "amINearFarFromNearestLocations()");
		if (WatchDogService.locationNames.size() == 0) {
			if (ProximityState.nearFar) {
				return true;
			} else {
				return false;
			}
		}
		// -0.0f marks "no distance yet" and the first computed distance replaces it; if every
		// entry fails it stays -0.0f and the result is false.
		float distanceToNearestLocation = -0.0f;

		float[] distanceMm = new float[5];
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(i)),
						Double.parseDouble(WatchDogService.locationLongitudes.get(i)),
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), distanceMm);
				if (distanceToNearestLocation == -0.0f) {
					distanceToNearestLocation = distanceMm[0];
				}

				if (distanceMm[0] < distanceToNearestLocation) {
					distanceToNearestLocation = distanceMm[0];
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at amIFarFromNearestLocations()");
				LogsActivity.appendLog("MainService: ", "Exception at amIFarFromNearestLocations()");
			}
		}
		// Example: highest radius 150 gives 300 m, so a nearest location 400 m away returns true.
		float farThreshold = getHighestRadius() * 2;
		if (distanceToNearestLocation > farThreshold) {
			return true;
		} else {
			return false;
		}
	}

	// True if the nearest location is farther than five times the highest radius
	boolean isFarFromNearestLocations() {
		Log.e("MainService: ", "amIFarFromNearestLocations()");
		LogsActivity.appendLog("MainService: ", "amIFarFromNearestLocations()");
		if (WatchDogService.locationNames.size() == 0) {
			if (ProximityState.far) {
				return true;
			} else {
				return false;
			}
		}
		// Same nearest-distance search as isNearNearestLocations, compared against a larger
		// multiple.
		float distanceToNearestLocation = -0.0f;
		float[] distanceMm = new float[5];
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(i)),
						Double.parseDouble(WatchDogService.locationLongitudes.get(i)),
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), distanceMm);
				if (distanceToNearestLocation == -0.0f) {
					distanceToNearestLocation = distanceMm[0];
				}

				if (distanceMm[0] < distanceToNearestLocation) {
					distanceToNearestLocation = distanceMm[0];
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at amIFarFromNearestLocations()");
				LogsActivity.appendLog("MainService: ", "Exception at amIFarFromNearestLocations()");
			}
		}
		// Example: highest radius 150 gives 750 m.
		float farThreshold = getHighestRadius() * 5;
		if (distanceToNearestLocation > farThreshold) {
			return true;
		} else {
			return false;
		}
	}

	// True if the nearest location is farther than 170 times the highest radius
	boolean isVeryFarFromNearestLocations() {
		Log.e("MainService: ", "amIVeryFarFromNearestLocations()");
		LogsActivity.appendLog("MainService: ", "amIVeryFarFromNearestLocations()");
		if (WatchDogService.locationNames.size() == 0) {
			if (ProximityState.veryFar) {
				return true;
			} else {
				return false;
			}
		}
		float distanceToNearestLocation = -0.0f;
		float[] distanceMm = new float[5];
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(i)),
						Double.parseDouble(WatchDogService.locationLongitudes.get(i)),
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), distanceMm);
				if (distanceToNearestLocation == -0.0f) {
					distanceToNearestLocation = distanceMm[0];
				}

				if (distanceMm[0] < distanceToNearestLocation) {
					distanceToNearestLocation = distanceMm[0];
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at amIFarFromNearestLocations()");
				LogsActivity.appendLog("MainService: ", "Exception at amIFarFromNearestLocations()");
			}
		}
		// Example: highest radius 150 gives 25500 m.
		float farThreshold = getHighestRadius() * 170;
		if (distanceToNearestLocation > farThreshold) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the nearest distance like the band checks, then sets ProximityState.timeToStopUpdates
	 * in seconds. At 10 m/s (36 km/h) or more it is a quarter of the time to the nearest edge:
	 * 1100 m to a location of radius 100 at 20 m/s gives 1000 / 20 * 0.25 = 12.5; slower than that
	 * it is 10.
	 */
	void decideNearFarIntelligent() {
		Log.e("MainService: ", "decideAmINearFarIntelligent()");
		LogsActivity.appendLog("MainService: ", "decideAmINearFarIntelligent()");
		float distanceToNearestLocation = -0.0f;
		float[] distanceMm = new float[5];
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(i)),
						Double.parseDouble(WatchDogService.locationLongitudes.get(i)),
						lastLocation.getLatitude(),
						lastLocation.getLongitude(), distanceMm);
				if (distanceToNearestLocation == -0.0f) {
					distanceToNearestLocation = distanceMm[0];
				}

				if (distanceMm[0] < distanceToNearestLocation) {
					distanceToNearestLocation = distanceMm[0];
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at amIFarFromNearestLocations()");
				LogsActivity.appendLog("MainService: ", "Exception at amIFarFromNearestLocations()");
			}
		}
		// Looks the nearest location up again through getRadiusOfNearestLocation, which returns
		// the highest radius when none is found.
		int radiusOfNearest = getRadiusOfNearestLocation();
		float speed = lastLocation.getSpeed();
		float distanceMinusRadius = distanceToNearestLocation - radiusOfNearest;
		// A quarter of the predicted time to reach the nearest location's edge
		if (speed >= 10) {
			// Meters divided by m/s give seconds; a fix already inside the nearest location makes
			// the value negative.
			ProximityState.timeToStopUpdates = distanceMinusRadius / speed * 0.25F;
		} else {
			// 10 seconds at speeds below 10 m/s.
			ProximityState.timeToStopUpdates = 10.0F;
		}
	}

	void processWalkingMode() {
		// Two timers drive walk mode: walkActivateStart for walking fixes and walkDeactivateStart
		// for the others. A fix never both starts and completes a timer, so activation needs a
		// second qualifying fix more than 20 s after the first.
		LogsActivity.appendLog("MainService: ", "processWalkingMode()");
		if (MainActivity.enableWalkingMode == false) {
			LogsActivity.appendLog("MainService: ", "processWalkingMode().mEnableWalkingMode == " + MainActivity.enableWalkingMode);
			return;
		}
		if (hasActiveLocations()) {
			LogsActivity.appendLog("MainService: ", "processWalkingMode().isThereAnyActiveLocations()==True");
			return;
		}
		// This flag is set in processTravellingMode()
		if (travelModeActive) {
			walkActivateStart = 0;
			walkDeactivateStart = 0;
			LogsActivity.appendLog("MainService: ", "processWalkingMode().mIsTravelModeActive == " + travelModeActive);
			return;
		}
		// Speed in m/s converted to km/h
		float kmPerSecond = lastLocation.getSpeed() / 1000F;
		// Example: 1.5 m/s gives 5.4 km/h, a walking speed.
		float kph = kmPerSecond * 3600f;

		// A fix counts as walking when speed is above 0 and below 15 km/h, or when a measure is
		// running and WatchDogService.accelerationDelta exceeds 10 at any speed; anything else
		// takes this branch.
		if (!(kph > 0 && kph < 15) &&
				!(isWalkActivationMeasureStarted() && WatchDogService.accelerationDelta > 10F)) {
			// A non-walking fix matters only when walk mode is on or being measured; otherwise it
			// is ignored.
			if (walkModeActive || isWalkActivationMeasureStarted()) {
				if (walkDeactivateStart == 0) {
					walkDeactivateStart = System.currentTimeMillis();
				} else {
					LogsActivity.appendLog("MainService: ", "processWalkingMode().mTimeMeasureWalkDeactivate == " + walkDeactivateStart);
					// 60*1000 = 60 seconds
					if ((System.currentTimeMillis() - walkDeactivateStart) > (60000)) {
						// More than 60 s after the first non-walking fix both timers are cleared,
						// which also drops a measure that never activated; walking fixes clear the
						// deactivation timer only once the activation measure is over 20 s old.
						walkActivateStart = 0;
						walkDeactivateStart = 0;
						// The ringer is restored only if walk mode had actually turned on.
						if (walkModeActive) {
							exitSilentMode();
							showMessageNotification("Walk Mode Deactivated");
							walkModeActive = false;
						}
					}
				}
			} else {
				LogsActivity.appendLog("MainService: ", "processWalkingMode().isWalkActivationMeasureStarted()==False");
				LogsActivity.appendLog("MainService: ", "processWalkingMode().mIsWalkModeActive == " + walkModeActive);
				return;
			}
		} else {
			// With the accelerometer registered, a walking-speed fix with acceleration delta below
			// 3 is ignored: it neither starts nor completes the timer.
			if (WatchDogService.sensorRegistered) {
				if (WatchDogService.accelerationDelta < 3F) {
					LogsActivity.appendLog("MainService: ", "processWalkingMode().WatchDogService.mAccelerationDelta == " + WatchDogService.accelerationDelta);
					return;
				}
			}
			// Start time measuring
			if (walkActivateStart == 0) {
				// The first qualifying fix only starts the measure.
				walkActivateStart = System.currentTimeMillis();
				LogsActivity.appendLog("MainService: ", "processWalkingMode().mTimeMeasureWalkActivate.Initialized");
				return;
			}
			// Time measuring already started...
			else {
				LogsActivity.appendLog("MainService: ", "processWalkingMode().mTimeMeasureWalkActivate == " + walkActivateStart);
				// 20000 = 20 seconds
				if ((System.currentTimeMillis() - walkActivateStart) > (20000)) {
					// Any walking fix after the 20 s mark clears a running deactivation timer,
					// even when walk mode is already on.
					walkDeactivateStart = 0;
					if (walkModeActive == false) {
						// enterSilentMode runs while walkModeActive is still false; it returns
						// early when the flag is already true, so the flag is set only after the
						// call.
						enterSilentMode();
						showMessageNotification("Walk Mode Activated");
						walkModeActive = true;
						// Walk and travel modes exclude each other, so activating walk clears all
						// travel state.
						travelModeActive = false;
						travelActivateStart = 0;
						travelDeactivateStart = 0;
					}
				}
			}
		}
	}

	/**
	 * True when a measure started strictly before the current millisecond; a start in the same
	 * millisecond still reads as false.
	 */
	boolean isWalkActivationMeasureStarted() {
		if (walkActivateStart == 0) {
			return false;
		} else {
			if ((System.currentTimeMillis() - walkActivateStart) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}


	void processTravellingMode() {
		// Same two-timer scheme as walk mode: more than 30 s of fast fixes turns travel mode on
		// and more than 90 s of slow fixes turns it off.
		if (MainActivity.enableTravelMode == false) {
			return;
		}
		if (hasActiveLocations()) {
			return;
		}
		// Speed in m/s converted to km/h
		float kmPerSecond = lastLocation.getSpeed() / 1000F;
		float kph = kmPerSecond * 3600f;

		// 15 km/h is about 4.2 m/s. A fast fix is dropped when the accelerometer is registered and
		// WatchDogService.peakAcceleration is below 5, when no satellite was used, or when
		// accuracy is worse than 90 m; dropped fixes neither start nor complete a timer.
		if (kph > 15F) {
			if (WatchDogService.sensorRegistered) {
				if (WatchDogService.peakAcceleration < 5F) {
					LogsActivity.appendLog("MainService: ", "processTravellingMode().Speed>15.0f-Skipped-(block-1)");
					return;
				}
			}
			// Only fixes calculated from satellites are trusted here
			if (lastFixUsedSatellite == false) {
				LogsActivity.appendLog("MainService: ", "processTravellingMode().Speed>15.0f-Skipped-(block-2)");
				return;
			}
			// Accuracy in meters; above 90 the fix is not trusted for speed.
			if (lastLocation.getAccuracy() > 90) {
				LogsActivity.appendLog("MainService: ", "processTravellingMode().Speed>15.0f-Skipped-(block-3)");
				return;
			}


			// The first accepted fast fix only starts the measure; a later one more than 30 s
			// after it activates.
			if (travelActivateStart == 0) {
				travelActivateStart = System.currentTimeMillis();
			} else {
				//30000 = 30sec
				if ((System.currentTimeMillis() - travelActivateStart) > 30000) {
					travelDeactivateStart = 0;
					if (travelModeActive == false) {
						// When walk mode is on, enterSilentMode only clears the walk state and
						// returns, so the ringer stays as walk mode set it.
						enterSilentMode();
						showMessageNotification("Travel Mode Activated");
						travelModeActive = true;

						// Clears walk state so the two modes never run together.
						walkModeActive = false;
						walkActivateStart = 0;
						walkDeactivateStart = 0;
					}
				}
			}

		}// End of checking kph > 15
		else {
			// A slow fix matters only when travel mode is on or being measured; fast fixes clear
			// this timer only once the activation measure is over 30 s old.
			if (travelModeActive || isTravelActivationMeasureStarted()) {
				if (travelDeactivateStart == 0) {
					travelDeactivateStart = System.currentTimeMillis();
				} else {
					//90000 == 90sec
					if ((System.currentTimeMillis() - travelDeactivateStart) > 90000) {
						// More than 90 s after the first slow fix both timers are cleared,
						// dropping any measure that never activated.
						travelActivateStart = 0;
						travelDeactivateStart = 0;
						if (travelModeActive) {
							exitSilentMode();
							showMessageNotification("Travel Mode Deactivated");
							travelModeActive = false;
						}
					}
				}
			} else {
				return;
			}
		}
	}

	/**
	 * True when a travel measure started strictly before the current millisecond.
	 */
	boolean isTravelActivationMeasureStarted() {
		if (travelActivateStart == 0) {
			return false;
		} else {
			if ((System.currentTimeMillis() - travelActivateStart) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Handles at most one request per call: when both are pending, walk is handled now and travel
	 * on the next start command. The mode flags are cleared even when exitSilentMode leaves the
	 * ringer alone because a location is active.
	 */
	void checkWalkTravelRequests() {
		// Pending flags set by WalkTravelActivity
		if (WalkTravelActivity.pendingWalkMode) {
			WalkTravelActivity.pendingWalkMode = false;
			exitSilentMode();
			showMessageNotification("Walk Mode Deactivated.");
			walkModeActive = false;
			walkActivateStart = 0;
			walkDeactivateStart = 0;
		} else if (WalkTravelActivity.pendingTravelMode) {
			WalkTravelActivity.pendingTravelMode = false;
			exitSilentMode();
			showMessageNotification("Travel Mode Deactivated.");
			travelModeActive = false;
			travelActivateStart = 0;
			travelDeactivateStart = 0;
		}
	}

	// Switches to vibrate mode for walk / travel mode
	void enterSilentMode() {
		// With walk mode already on, the call only clears the walk state and leaves the ringer
		// unchanged; processWalkingMode sets the flag after calling, so this branch is reached
		// when travel mode takes over from walk.
		if (walkModeActive == true) {
			walkActivateStart = 0;
			walkModeActive = false;
			return;
		}
		// Saves the pre-mode values once, sharing coreApplied with the location core, so a
		// location entered later keeps this saved state and exitSilentMode can restore it.
		if (MainActivity.revertToPreviousMode) {
			if (!coreApplied) {
				saveInterruptionFilter();
				saveRingerMode();
				coreApplied = true;
			}
		}
		// Optionally sets the interruption filter back to all before switching the ringer to
		// vibrate.
		if (MainActivity.deactivateDndForWalkTravelModes) {
			deactivateDndForWalkTravelModes();
		}
		// Exceptions from setRingerMode, such as the SecurityException the platform throws when Do
		// Not Disturb would change without policy access, are printed and ignored.
		try {
			AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Restores the previous mode, or goes back to normal mode
	void exitSilentMode() {
		// While a location is active its mode stays in force and nothing changes here.
		if (hasActiveLocations()) {
			return;
		}
		// With revert enabled and values saved, both saved modes come back and coreApplied is
		// cleared so the next save records fresh values.
		if (MainActivity.revertToPreviousMode && coreApplied) {
			restoreInterruptionFilter();
			restoreRingerMode();
			coreApplied = false;
			return;
		}
		// Otherwise only the ringer returns to normal; the interruption filter is left as it is.
		try {
			AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * From API 23 (M) it sets the interruption filter to all, which needs notification policy
	 * access; without access only a toast appears. Below M nothing happens.
	 */
	void deactivateDndForWalkTravelModes() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager.isNotificationPolicyAccessGranted()) {
					mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
				} else {
					showToast("'Do Not Disturb' access permission not granted..! (GSilencer)");
				}
			}
		} catch (Exception e) {
			Log.e("MainService: ", "Exception in deactivateDndForWalkTravelModes()");
			LogsActivity.appendLog("MainService: ", "Exception in deactivateDndForWalkTravelModes()");
		}
	}


	// @return The highest radius of the saved locations (0 if there are none)
	int getHighestRadius() {
		// Iterates over the size of locationNames and reads locationRadii at the same index;
		// entries that are missing or fail to parse are skipped.
		int highest = 0;
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				int radius = Integer.parseInt(WatchDogService.locationRadii.get(i));
				if (radius > highest) {
					highest = radius;
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at getHighestRadius()");
				LogsActivity.appendLog("MainService: ", "Exception at getHighestRadius()");
			}
		}
		return highest;
	}

	// @return The lowest radius of the saved locations (0 if there are none)
	int getLowestRadius() {
		// Get the highest first
		int lowestRadius = getHighestRadius();
		// Starts from the highest radius, so the result is 0 when there are no parsable radii;
		// radii 50 and 200 start at 200 and end at 50.
		for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
			try {
				int radius = Integer.parseInt(WatchDogService.locationRadii.get(i));
				if (radius < lowestRadius) {
					lowestRadius = radius;
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at getHighestRadius()");
				LogsActivity.appendLog("MainService: ", "Exception at getHighestRadius()");
			}
		}
		return lowestRadius;
	}

	/**
	 * Stay radius for isHereForLongTime: the active location's radius while one is active,
	 * otherwise the smallest saved radius.
	 */
	int getActiveOrLowestRadius() {
		if (hasActiveLocations()) {
			return lastRadius;
		} else {
			return getLowestRadius();
		}
	}


	// Distance from the edge of the nearest location, reduced by 1 meter when outside of it
	// @return 0 if it cannot be calculated
	float getBestAccuracy() {
		// Signed distance from the nearest location's edge: radius 100 at 160 m gives 60, reduced
		// to 59; at 70 m it gives -30, with no reduction inside. No nearest location (index -1) or
		// a radius that fails to parse returns 0.
		int indexOfNearestLocation = getIndexOfNearestLocation();

		int radiusOfTheLocation = 0;
		boolean radiusOperationsFailed = false;
		try {
			radiusOfTheLocation
					= Integer.parseInt(WatchDogService.locationRadii.get(indexOfNearestLocation));
		} catch (Exception e) {
			Log.e("MainService: ", "Exception at getBestAccuracyForEgsExtra()");
			LogsActivity.appendLog("MainService: ", "Exception at getBestAccuracyForEgsExtra()");
			radiusOfTheLocation = 75;
			radiusOperationsFailed = true;
		}

		if (radiusOperationsFailed == false) {
			float distanceMOfTheNearestLocation = getDistanceToLocation(indexOfNearestLocation);
			// -1 means the distance could not be computed.
			if (distanceMOfTheNearestLocation == -1) {
				return 0;
			} else {
				float distanceMinusRadius = distanceMOfTheNearestLocation - radiusOfTheLocation;
				if (distanceMinusRadius > 0) {
					return (distanceMinusRadius - 1);
				} else {
					return distanceMinusRadius;
				}
			}
		} else {
			return 0;
		}
	}

	// @return The distance to the location at the given index, -1 on error
	float getDistanceToLocation(int indexOfLocation) {
		// Distance in meters between the saved coordinates and lastLocation, or -1 when the index
		// is out of range or the coordinates do not parse.
		try {
			float[] distanceMm = new float[5];
			Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(indexOfLocation)),
					Double.parseDouble(WatchDogService.locationLongitudes.get(indexOfLocation)),
					lastLocation.getLatitude(),
					lastLocation.getLongitude(), distanceMm);
			// distanceBetween puts the distance in meters in the first array slot.
			return distanceMm[0];
		} catch (Exception e) {
			Log.e("MainService: ", "Exception at amIFarFromNearestLocations()");
			LogsActivity.appendLog("MainService: ", "Exception at amIFarFromNearestLocations()");
			return -1;
		}
	}

	/**
	 * Returns -1 when there are no saved locations or none parses; ties keep the earlier index
	 * because the comparison is strict.
	 */
	int getIndexOfNearestLocation() {
		float[] distanceMm = new float[5];
		int idNearestLocation = -1;
		float smallestDistance = -1f;
		try {
			for (int i = 0; i < WatchDogService.locationNames.size(); i++) {
				try {
					Location.distanceBetween(Double.parseDouble(WatchDogService.locationLatitudes.get(i)),
							Double.parseDouble(WatchDogService.locationLongitudes.get(i)),
							lastLocation.getLatitude(),
							lastLocation.getLongitude(), distanceMm);
					// The first calculated distance is taken as the smallest one
					if (smallestDistance == -1f) {
						// -1f marks "nothing yet", so the first computed distance seeds the
						// minimum.
						smallestDistance = distanceMm[0];
						idNearestLocation = i;
					}

					if (distanceMm[0] < smallestDistance) {
						smallestDistance = distanceMm[0];
						idNearestLocation = i;
					}
				} catch (Exception e) {
					Log.e("MainService: ", "Exception at getIndexOfTheNearestLocation()");
					LogsActivity.appendLog("MainService: ", "Exception at getIndexOfTheNearestLocation()");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idNearestLocation;
	}

	// @return The radius of the nearest location, or the highest radius if it cannot be found
	int getRadiusOfNearestLocation() {
		// With no nearest location or an unparsable radius it falls back to the highest radius,
		// which is 0 with no saved locations.
		int indexOfNearLocation = getIndexOfNearestLocation();
		if (indexOfNearLocation != -1) {
			try {
				return Integer.parseInt(WatchDogService.locationRadii.get(indexOfNearLocation));
			} catch (Exception e) {
				Log.e("MainService: ", "Exception in getRadiusOfTheNearestLocation()");
				LogsActivity.appendLog("MainService: ", "Exception in getRadiusOfTheNearestLocation()");
			}
		}
		return getHighestRadius();
	}

	// @return The distance from user to the nearest location in meters, -1 if unknown
	float getDistanceToNearestLocation() {
		// -1 when no location can be measured.
		float distance = -1;
		try {
			int indexOfTheNearestLocation = getIndexOfNearestLocation();
			if (indexOfTheNearestLocation != -1) {
				distance = getDistanceToLocation(indexOfTheNearestLocation);
			}
		} catch (Exception e) {
			Log.e("MainService: ", "Exception in getDistanceToTheNearestLocation()");
			LogsActivity.appendLog("MainService: ", "Exception in getDistanceToTheNearestLocation()");
		}
		return distance;
	}

	// @return true if the user stayed within a small area for more than 5 minutes
	boolean isHereForLongTime() {
		// Keeps a 5-minute window: the first call records the time and fix. After more than 300000
		// ms the start point is compared with the current fix; within the stay radius the window
		// stays open and later calls keep returning true, otherwise it restarts. Example: stay
		// radius 50, moved 30 m in 6 minutes, returns true.
		Log.e("MainService: ", "amIHereForLongTime()");
		LogsActivity.appendLog("MainService: ", "amIHereForLongTime()");
		float[] distanceMm;
		distanceMm = new float[5];
		// 0 marks no open window, so this call opens one at the current fix.
		if (hereSinceTime == 0L) {
			hereSinceTime = System.currentTimeMillis();
			hereLocation = new Location(lastLocation);
		}
		lastHereCheckTime = System.currentTimeMillis();
		if ((lastHereCheckTime - hereSinceTime) > 300000) {
			Location.distanceBetween(hereLocation.getLatitude(),
					hereLocation.getLongitude(),
					lastLocation.getLatitude(),
					lastLocation.getLongitude(), distanceMm);
			// distanceBetween gives meters, compared against the stay radius in meters.
			if (distanceMm[0] <= getActiveOrLowestRadius()) {
				return true;
			} else {
				// Keep measuring
				hereSinceTime = 0L;
				// After a reset the next call opens a new window and records its own start fix.
				hereLocation = new Location(lastLocation);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Ringer modes are ints: 0 silent, 1 vibrate, 2 normal.
	 */
	void saveRingerMode() {
		// Save the current ringer mode to sharedPreferences so as to retrieve it later
		AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		int ringerType = audioManager.getRingerMode(); // 0 for silent     1 for vibrate   2 for normal
		// Mode 0 is MODE_PRIVATE; the same file name is read by both restore methods.
		SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(ringerKeyName, ringerType);
		// commit writes synchronously, so the value is stored before the caller changes the
		// ringer.
		editor.commit();
	}

	/**
	 * With revert enabled it sets the saved ringer mode, falling back to the current mode (no
	 * change) when none is stored; otherwise it sets normal. Below API 23 it posts the message
	 * itself; from 23 restoreInterruptionFilter posts it.
	 */
	void restoreRingerMode() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (MainActivity.revertToPreviousMode) {
				SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
				try {
					audioManager.setRingerMode(
							preferences.getInt(ringerKeyName, audioManager.getRingerMode())
					);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						showMessageNotification("Mode Reverted");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						showMessageNotification("Cleared To Normal Mode");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The applied flag and lastActiveIndex are reset after either path, so the next entry
			// applies its mode again.
			clearDndAppliedFlag();
			lastActiveIndex = -1;
		} catch (Exception e) {
			Log.e("MainService", "Exception in retrieveAndSetThePreviousRingerType()");
			LogsActivity.appendLog("MainService", "Exception in retrieveAndSetThePreviousRingerType()");
		}
	}

	/**
	 * Same restore for callers without a service instance, using the given context. Without a
	 * running service showMessageNotification only updates notificationText. lastActiveIndex is
	 * not reset here.
	 */
	public static void restoreRingerModeStatic(Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			if (MainActivity.revertToPreviousMode) {
				SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
				try {
					audioManager.setRingerMode(
							preferences.getInt(ringerKeyName, audioManager.getRingerMode())
					);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						showMessageNotification("Mode Reverted");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						showMessageNotification("Cleared To Normal Mode");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			clearDndAppliedFlagStatic(context);
		} catch (Exception e) {
			Log.e("MainService", "Exception in retrieveAndSetThePreviousRingerTypeStatic()");
			LogsActivity.appendLog("MainService", "Exception in retrieveAndSetThePreviousRingerTypeStatic()");
		}
	}

	/**
	 * Saves only from API 23 with notification policy access; otherwise nothing is written and any
	 * value stored earlier remains.
	 */
	void saveInterruptionFilter() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager.isNotificationPolicyAccessGranted()) {
					SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(interruptionKeyName, mNotificationManager.getCurrentInterruptionFilter());
					editor.commit();
				}
			}
		} catch (Exception e) {
			Log.e("MainService: ", "saveTheCurrentInterruptionType().Error.#825");
			LogsActivity.appendLog("MainService: ", "saveTheCurrentInterruptionType().Error.#825");
		}
	}

	/**
	 * From API 23 with policy access it sets the saved filter (current filter if none is stored)
	 * or filter all, then resets lastActiveIndex. The applied flag is cleared on API 23 and above
	 * even without access; below 23 nothing happens.
	 */
	void restoreInterruptionFilter() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager mNotificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager.isNotificationPolicyAccessGranted()) {
					if (MainActivity.revertToPreviousMode) {
						SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
						mNotificationManager.setInterruptionFilter(preferences.getInt(interruptionKeyName,
								mNotificationManager.getCurrentInterruptionFilter()));
						showMessageNotification("Mode Reverted");
						showToast("Mode Reverted");
					} else {
						mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
						showMessageNotification("Cleared To Normal Mode");
						showToast("Cleared To Normal Mode");
					}
					lastActiveIndex = -1;
				}
				clearDndAppliedFlag();
			}
		} catch (Exception e) {
			Log.e("MainService: ", "retrieveAndSetThePreviousInterruptionType().Error.#858");
			LogsActivity.appendLog("MainService: ", "retrieveAndSetThePreviousInterruptionType().Error.#858");
		}
	}

	/**
	 * Context-based twin of restoreInterruptionFilter for callers without a service instance; it
	 * does not reset lastActiveIndex.
	 */
	public static void restoreInterruptionFilterStatic(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mNotificationManager.isNotificationPolicyAccessGranted()) {
					if (MainActivity.revertToPreviousMode) {
						SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
						mNotificationManager.setInterruptionFilter(preferences.getInt(interruptionKeyName,
								mNotificationManager.getCurrentInterruptionFilter()));
						showMessageNotification("Mode Reverted");
						showToast("Mode Reverted");
					} else {
						mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
						showMessageNotification("Cleared To Normal Mode");
						showToast("Cleared To Normal Mode");
					}
				}
				clearDndAppliedFlagStatic(context);
			}
		} catch (Exception e) {
			Log.e("MainService: ", "retrieveAndSetThePreviousInterruptionType().Error.#858");
		}
	}


	/**
	 * Posts to the main looper, which starts a thread that applies the write, so
	 * isDndAppliedFlagSet can still read the old value right after this returns.
	 */
	void setDndAppliedFlag() {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences.Editor editor =
										PreferenceManager.getDefaultSharedPreferences(MainService.this).edit();
								editor.putBoolean(dndAppliedKey, true);
								editor.apply();
							}
						}).start();
					}
				});
	}

	/**
	 * Same asynchronous route as setDndAppliedFlag, writing false.
	 */
	void clearDndAppliedFlag() {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences.Editor editor =
										PreferenceManager.getDefaultSharedPreferences(MainService.this).edit();
								editor.putBoolean(dndAppliedKey, false);
								editor.apply();
							}
						}).start();
					}
				});
	}

	/**
	 * The context is captured and used after this method returns, when the thread runs.
	 */
	static void clearDndAppliedFlagStatic(final Context context) {
		new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences.Editor editor =
										PreferenceManager.getDefaultSharedPreferences(context).edit();
								editor.putBoolean(dndAppliedKey, false);
								editor.apply();
							}
						}).start();
					}
				});
	}

	/**
	 * Reads the default SharedPreferences; false when the key was never written.
	 */
	public static boolean isDndAppliedFlagSet(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(dndAppliedKey, false);
	}

	// Applies the mode of the active location once per newly active location
	void applyRingerOrInterruptionMode() {
		Log.e("MainService: ", "setTheCurrentRingerOrInterruptionTypes()");
		LogsActivity.appendLog("MainService: ", "setTheCurrentRingerOrInterruptionTypes()");
		// The cached check updates lastActiveIndex and returns false while the same location stays
		// active, so the mode is applied once per entry and not on every fix.
		if (!checkLocationIntersectionsCached()) {
			return;
		}
		// The index is -1 when no flag is set, and then nothing is applied.
		int indexActive = findActiveLocationIndex();
		if (indexActive != -1) {
			applyModeAt(indexActive);
			setDndAppliedFlag();
			clearLocationTexts();
			animateActiveLocationView(indexActive);
		}
	}

	/**
	 * Returns the last set index, or -1; it reads activeLocations without a null check, which
	 * checkLocationIntersections allocates before the core gets here.
	 */
	int findActiveLocationIndex() {
		int index = -1;
		for (int i = 0; i < activeLocations.length; i++) {
			if (activeLocations[i]) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Null-safe static variant for callers outside the service.
	 */
	public static int findActiveLocationIndexStatic() {
		int index = -1;
		if (activeLocations != null) {
			for (int i = 0; i < activeLocations.length; i++) {
				if (activeLocations[i]) {
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * Entering a location cancels walk and travel modes and their timers without restoring
	 * anything; the location's own mode takes over.
	 */
	void resetModeState() {
		walkModeActive = false;
		travelModeActive = false;
		walkActivateStart = 0;
		walkDeactivateStart = 0;
		travelActivateStart = 0;
		travelDeactivateStart = 0;
	}

	@SuppressLint("NewApi")
	void applyModeAt(int index) {
		resetModeState();
		try {
			AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Vibrate and Silent change only the ringer mode.
			if (WatchDogService.locationAlertTypes.get(index).equals("Vibrate")) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				showMessageNotification("Vibrate Mode Activated");
				showToast("Vibrate Mode Activated");
			} else if (WatchDogService.locationAlertTypes.get(index).equals("Silent")) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				showMessageNotification("Silent Mode Activated");
				showToast("Silent Mode Activated");
			} else if (WatchDogService.locationAlertTypes.get(index).equals("Normal")) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				showMessageNotification("Normal Mode Activated");
				showToast("Normal Mode Activated");
				// The filter is reset only from API 23 with policy access; otherwise Normal
				// changes only the ringer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (mNotificationManager.isNotificationPolicyAccessGranted()) {
						mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
					}
				}
			} else if (WatchDogService.locationAlertTypes.get(index).equals("Total Silence (DND)")) {
				// Filter none blocks all interruptions.
				mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
				showMessageNotification("Total Silence (DND) Mode Activated");
				showToast("Total Silence (DND) Mode Activated");
			} else if (WatchDogService.locationAlertTypes.get(index).equals("Silent (Except Alarms)")) {
				mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
				showMessageNotification("Silent (Except Alarms) Mode Activated");
				showToast("Silent (Except Alarms) Mode Activated");
			} else if (WatchDogService.locationAlertTypes.get(index).equals("Silent (Except Priority)")) {
				mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
				showMessageNotification("Silent (Except Priority) Mode Activated");
				showToast("Silent (Except Priority) Mode Activated");
			} else {
				// Fallback for unknown strings resets both the filter and the ringer.
				mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				showMessageNotification("Normal Mode Activated");
				showToast("Normal Mode Activated");
			}
		} catch (Exception e) {
			Log.e("MainActivity ", "Exception in setTheCurrentRingerOrInterruptionType()");
			LogsActivity.appendLog("MainActivity ", "Exception in setTheCurrentRingerOrInterruptionType()");
		}
	}


	// True if the active location has changed since the last call
	boolean checkLocationIntersectionsCached() {
		// True when nothing was applied (-1) or the active index changed, storing the new index.
		// Example: -1 with location 2 active gives true and stores 2; the next run with 2 gives
		// false; moving to 4 gives true.
		if (lastActiveIndex == -1 || findActiveLocationIndex() != lastActiveIndex) {
			lastActiveIndex = findActiveLocationIndex();
			return true;
		} else {
			return false;
		}
	}

	// Marks the location the user is inside as active
	// @return true if the current location intersects any enabled location
	boolean checkLocationIntersections() {
		Log.e("MainService: ", "isTheCurrentLocationIntersectsAnyLocations");
		LogsActivity.appendLog("MainService: ", "isTheCurrentLocationIntersectsAnyLocations");
		if (MainActivity.deleteInProgress) {
			MainActivity.deleteInProgress = false;
			removeLocationUpdatesAndDisconnect();
		}
		// Same m/s to km/h conversion as in onLocationChanged.
		float kph = (lastLocation.getSpeed() / 1000F) * 3600F;
		// At these speeds the fix counts as outside every location, so the core's leaving branch
		// may run. The limit is 40 km/h with ignore40Kph and 20 km/h with
		// ignore20Kph.
		if (MainActivity.ignore40Kph && kph >= 40F) {
			return false;
		}
		if (MainActivity.ignore20Kph && kph >= 20F) {
			return false;
		}
		// Allocated lazily with one flag per saved location.
		if (activeLocations == null) {
			activeLocations = new boolean[WatchDogService.locationNames.size()];
		}
		// A different count of saved locations reallocates the array, which drops any active flag.
		if (activeLocations.length != WatchDogService.locationNames.size()) {
			activeLocations = new boolean[WatchDogService.locationNames.size()];
		}
		float[] distanceMm = new float[5];
		boolean isThereAnyIntersect = false;
		int radiusOfLocation = 0;
		boolean isIntersected;
		// A location matches when it is enabled, has non-blank coordinates and the fix lies within
		// its radius; strict accuracy also requires accuracy at most the radius. Radius 100,
		// distance 80 and accuracy 120 match only without strict accuracy.
		for (int index = 0; index < WatchDogService.locationNames.size(); ++index) {
			isIntersected = false;
			try {
				if (MainActivity.deleteInProgress) {
					MainActivity.deleteInProgress = false;
					removeLocationUpdatesAndDisconnect();
					break;
				}
				// Only the exact string "Enabled" counts; any other status skips the location.
				if (WatchDogService.locationEnabledStatuses.get(index).equals("Enabled") == false) {
					continue;
				}
				String latStr = WatchDogService.locationLatitudes.get(index);
				String longStr = WatchDogService.locationLongitudes.get(index);
				// Blank coordinates are skipped before parsing; other parse failures fall into the
				// catch below.
				if (latStr.equals("") || longStr.equals("")) {
					continue;
				}
				double latD = Double.parseDouble(latStr);
				double longD = Double.parseDouble(longStr);
				Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
						latD, longD, distanceMm);
				// Radius in meters, parsed per location; a bad value skips that location through
				// the catch.
				radiusOfLocation = Integer.parseInt(WatchDogService.locationRadii.get(index));
				// If current location and location intersects
				if (distanceMm[0] <= radiusOfLocation) {
					// and, with strict accuracy, the fix is accurate enough
					if (MainActivity.enableStrictAccuracy) {
						isIntersected = lastLocation.getAccuracy() <= radiusOfLocation;
					} else {
						isIntersected = true;
					}
				}
			} catch (Exception e) {
				Log.e("MainService: ", "Exception at #800");
				LogsActivity.appendLog("MainService: ", "Exception at #800");
				continue;
			}
			// Each match clears all flags first, so the last match in list order stays marked.
			// When nothing matches, earlier flags stay set until the core's leaving branch clears
			// them.
			if (isIntersected) {
				isThereAnyIntersect = true;
				try {
					clearActiveLocations();
					activeLocations[index] = true;
					lastRadius = radiusOfLocation;
				} catch (Exception e) {
					Log.e("MainService: ", "Exception at #800");
					LogsActivity.appendLog("MainService: ", "Exception at #800");
				}
			}
		}
		// Re-enables MainActivity's delete buttons on the UI thread once a pending disable is set
		// and the activity's count of locations exceeds the array size.
		if (MainActivity.pendingDisableDeletes &&
				(MainActivity.activeLocationCount > activeLocations.length)) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.instance.enableAllDeleteButtons();
						MainActivity.pendingDisableDeletes = false;
					}
				});
			}
		}
		return isThereAnyIntersect;
	}


	/**
	 * Logs on every call; true when any flag is set.
	 */
	boolean hasActiveLocations() {
		if (activeLocations != null) {
			for (int i = 0; i < activeLocations.length; i++) {
				if (activeLocations[i] == true) {
					Log.e("MainService: ", "isThereAnyActiveLocations() == true");
					LogsActivity.appendLog("MainService: ", "isThereAnyActiveLocations() == true");
					return true;
				}
			}
		}
		Log.e("MainService: ", "isThereAnyActiveLocations() == false");
		LogsActivity.appendLog("MainService: ", "isThereAnyActiveLocations() == false");
		return false;
	}

	/**
	 * Static variant without logging, for callers outside the service.
	 */
	public static boolean hasActiveLocationsStatic() {
		if (activeLocations != null) {
			for (int i = 0; i < activeLocations.length; i++) {
				if (activeLocations[i] == true) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps the array size and only clears the flags.
	 */
	void clearActiveLocations() {
		if (activeLocations != null) {
			for (int i = 0; i < activeLocations.length; i++) {
				activeLocations[i] = false;
			}
		}
	}

	/**
	 * Checks both the activity's status views and the alert types before touching index, then
	 * updates the view on the UI thread.
	 */
	void animateActiveLocationView(final int index) {
		try {
			if (MainActivity.instance != null) {
				if ((MainActivity.instance.statusViews != null &&
						MainActivity.instance.statusViews.size() > index) &&
						(WatchDogService.locationAlertTypes != null &&
								WatchDogService.locationAlertTypes.size() > index)) {
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final TextView textView
									= MainActivity.instance.getStatusTextView(index);
							if (textView != null) {
								textView.setText(
										"'" + (WatchDogService.locationAlertTypes.get(index)) + "' mode is Active"
								);
								if (Build.VERSION.SDK_INT >= 11) {
									// Animating the status view of the active location
									ObjectAnimator textColorAnim = ObjectAnimator.ofInt(
											textView, "textColor", 0xff154412, 0x00154412);
									// The ARGB animation runs the text colour from opaque to
									// transparent of the same colour every 800 ms and restarts
									// forever, so the text blinks.
									textColorAnim.setRepeatCount(ValueAnimator.INFINITE);
									textColorAnim.setRepeatMode(ValueAnimator.RESTART);
									textColorAnim.setDuration(800);
									textColorAnim.setEvaluator(new ArgbEvaluator());
									textColorAnim.start();
								}
							}
						}
					});
				}
			} else {
				Log.e("MainService: ", "MainActivity.mActivityInstance == null");
				LogsActivity.appendLog("MainService: ", "MainActivity.mActivityInstance == null");
			}
		} catch (Exception e) {
			Log.e("MainService: ", "Exception in animateActiveLocationView()");
			LogsActivity.appendLog("MainService: ", "Exception in animateActiveLocationView()");
		}
	}

	// Clears the status texts of all locations
	void clearLocationTexts() {
		// Clears the text of every status view on the UI thread.
		if (MainActivity.instance != null && MainActivity.instance.statusViews != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < MainActivity.instance.statusViews.size(); i++) {
						MainActivity.instance.statusViews.get(i).setText("");
					}
				}
			});
		}
	}

	// Clears the status text of the selected location
	void clearCurrentLocationText() {
		// Uses the activity's selectedIndex to pick the one view.
		if (MainActivity.instance != null && MainActivity.instance.statusViews != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.instance.statusViews.get(
							MainActivity.instance.selectedIndex
					).setText("");
				}
			});
		}
	}

	/**
	 * notificationText is stored first, so even when nothing is posted a later foreground
	 * notification shows the latest message. The notification goes out under id 62791, the
	 * foreground notification's id, so on API 26 and above it replaces that notification's
	 * content. persistNotificationsNormal makes it ongoing and not auto-cancelled.
	 */
	public static void showMessageNotification(String message) {

		notificationText = message;

		// Without the service (a static restore) there is no context to post it with.
		if (MainActivity.enableNotifications == false || instance == null) {
			// Notification disabled
			return;
		}
		//Configurations of notification
		RemoteViews remoteViews;
		// From API 26 the foreground layout is reused so the message looks like the foreground
		// notification.
		if (Build.VERSION.SDK_INT >= 26) {
			remoteViews = new RemoteViews(instance.getPackageName(),
					R.layout.foreground_service_notification);
		} else {
			remoteViews = new RemoteViews(instance.getPackageName(),
					R.layout.message_as_notification);
		}
		remoteViews.setTextViewText(R.id.message_as_notification_tv_message, message);
		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// From API 26 tapping opens MainActivity directly in a fresh task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intentNotif = new Intent(instance, MainActivity.class);
			intentNotif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pIntentNotif = PendingIntent.getActivity(instance, 0, intentNotif, 0);
			Notification.Builder notifBuilder = new Notification.Builder(instance.getApplicationContext(), coreChannelId)
					.setContentIntent(pIntentNotif)
					.setSmallIcon(R.drawable.ic_notification)
					.setCustomContentView(remoteViews);
			// Persistent messages are ongoing and not auto-cancelled; otherwise they clear when
			// tapped.
			if (MainActivity.persistNotificationsNormal) {
				notifBuilder.setAutoCancel(false);
				notifBuilder.setOngoing(true);
			} else {
				notifBuilder.setAutoCancel(true);
				notifBuilder.setOngoing(false);
			}
			notification = notifBuilder.build();
			coreNotification = notification;
		} else {
			// Before API 26 the notification is filled through the public fields of the legacy
			// Notification constructor.
			notification = new Notification();
			coreNotification = notification;
			notification.icon = R.drawable.ic_notification;
			notification.tickerText = message;
			notification.contentView = remoteViews;
			if (MainActivity.persistNotificationsNormal) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			// Tapping sends this broadcast action; FLAG_UPDATE_CURRENT updates the extras of an
			// existing PendingIntent.
			Intent notificationIntent
					= new Intent("com.gallenex.gsilencer.text_message.notification");
			PendingIntent pendingNotificationIntent
					= PendingIntent.getBroadcast(instance.getApplicationContext(),
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingNotificationIntent;
		}
		//Show Notification
		notificationManager.notify(62791, notification);

	}

	/**
	 * Opens MainActivity; NEW_TASK is needed because a receiver's context is not an activity.
	 */
	public static class TextMessageNotificationBodyReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("MainService: ", "TextMessageNotificationBodyReciever.onReceive()");
			LogsActivity.appendLog("MainService: ", "TextMessageNotificationBodyReciever.onReceive()");
			Intent launchActivityIntent = new Intent(context.getApplicationContext(),
					MainActivity.class);
			launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchActivityIntent);
		}

	}

	// Opens GpsInterruptedDialogActivity when the GPS interrupted notification is clicked
	public static class TextMessageNotificationBodyRecieverNoGps
			extends BroadcastReceiver {

		/**
		 * Opens GpsInterruptedDialogActivity in a new task, since a receiver's context is not an
		 * activity.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("WatchDogService: ",
					"TextMessageNotificationBodyRecieverNoGps.onReceive()");
			LogsActivity.appendLog("WatchDogService: ",
					"TextMessageNotificationBodyRecieverNoGps.onReceive()");
			Intent launchActivityIntent = new Intent(context.getApplicationContext(),
					GpsInterruptedDialogActivity.class);
			launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchActivityIntent);
		}
	}

	// The notification will be shown after the GPS is possibly interrupted
	private static void showGpsInterruptedNotification(String msg) {
		// Uses instance without a null check; its caller is onGpsStatusChanged on the running
		// service. The separate id 62790 keeps it apart from the message notification, and
		// persistNotifications decides whether it is ongoing.
		if (MainActivity.enableNotifications == false) {
			// Notification disabled
			return;
		}
		// Set before posting so cancelGpsInterruptedNotification knows there is something to
		// remove.
		gpsInterruptedShown = true;
		RemoteViews remoteViews = new RemoteViews(instance.getPackageName(),
				R.layout.message_as_notification_gps_interrupted);
		remoteViews.setTextViewText(R.id.message_as_notification_tv_message, msg);
		NotificationManager notificationManager =
				(NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		PendingIntent pendingNotificationIntent;
		// From API 26 the GPS status channel is created and tapping opens
		// GpsInterruptedDialogActivity in a fresh task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This step is for Android Oreo users & up
			instance.createGpsStatusNotificationChannel();
			Intent intentNotif = new Intent(instance, GpsInterruptedDialogActivity.class);
			intentNotif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pIntentNotif = PendingIntent.getActivity(instance, 0, intentNotif, 0);
			Notification.Builder notifBuilder = new Notification.Builder(instance.getApplicationContext(), gpsStatusChannelId)
					.setContentIntent(pIntentNotif)
					.setSmallIcon(R.drawable.ic_notification)
					.setCustomContentView(remoteViews);
			// persistNotifications here, unlike persistNotificationsNormal for messages.
			if (MainActivity.persistNotifications) {
				notifBuilder.setOngoing(true);
				notifBuilder.setAutoCancel(false);
			} else {
				notifBuilder.setAutoCancel(true);
				notifBuilder.setOngoing(false);
			}
			notification = notifBuilder.build();
			gpsInterruptedNotification = notification;
		} else {
			// Before API 26 the legacy fields are used and tapping sends the no-GPS broadcast.
			notification = new Notification();
			// Used to cancel the notification in various places.
			gpsInterruptedNotification = notification;
			notification.icon = R.drawable.ic_notification;
			notification.tickerText = "GPS Interrupted.";
			notification.contentView = remoteViews;
			if (MainActivity.persistNotifications) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			// Clicking the notification opens the GPS interrupted dialog
			Intent notificationIntent
					= new Intent("com.gallenex.gsilencer.text_message.notification.no.gps");
			pendingNotificationIntent
					= PendingIntent.getBroadcast(instance.getApplicationContext(),
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingNotificationIntent;
		}
		// Send this notification
		notificationManager.notify(62790, notification);
	}

	// Cancels the notification which is created for GPS Interrupted
	public static void cancelGpsInterruptedNotification(Context context) {
		// Returns at once when nothing was shown. After cancelling it resets
		// interruptNotifyCounter to 5, so the first interruption after a recovery notifies again.
		if (gpsInterruptedShown == false) {
			return;
		}
		try {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancel the notification
			notificationManager.cancel(62790);
			gpsInterruptedShown = false;
			interruptNotifyCounter = 5;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancelAllNotifications(Context context) {
		// Cancels both ids: the GPS interrupted notification and the message or foreground one.
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel the notifications
		notificationManager.cancel(62790);
		notificationManager.cancel(62791);
	}

	/**
	 * ORs FLAG_AUTO_CANCEL into the stored objects and leaves their other flags as they are.
	 */
	public static void setNotificationsNoClear() {
		if (gpsInterruptedNotification != null) {
			gpsInterruptedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		if (coreNotification != null) {
			coreNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
	}

	/**
	 * ORs the no-clear and ongoing flags into the stored objects.
	 */
	public static void setNotificationsOngoing() {
		if (gpsInterruptedNotification != null) {
			gpsInterruptedNotification.flags |= Notification.FLAG_NO_CLEAR;
			gpsInterruptedNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		if (coreNotification != null) {
			coreNotification.flags |= Notification.FLAG_NO_CLEAR;
			coreNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
	}

}
