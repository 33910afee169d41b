/*
 * Takes a one-off GPS reading for MainActivity. onCreate checks permission and GPS state, and
 * onStartCommand builds the Play services location client through refreshTracking. When the client
 * calls onConnected, a non-cancelable status dialog opens on MainActivity and location updates are
 * requested, while the GPS status listener counts satellites and sets hasFix. Once a location
 * arrives while a satellite is used in the fix, the dialog closes after a delay. The latitude,
 * longitude and accuracy are then copied into MainActivity with an accuracy comment, and
 * stopTracking releases everything and stops the service. The static statusMessage, listenLog and
 * instance are shared with the dialog refresher and other classes.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GpsService extends Service implements  GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    //status text
    private static String statusMessage = "???";
    //main handler
    public static Handler mainHandler;
    //google services package
    final String googleServicesPackage = "com.google.android.gms";
    //google api client
    GoogleApiClient googleApiClient;
    //location log entries
    public static List<String> listenLog = new ArrayList<>();
    //localtion manager
    LocationManager locationManager;
    //status
    boolean gpsEnabled = false;
    //status
    boolean hasFix = false;
    //gps status
    GpsStatus gpsStatus = null;

    String oldDataLabel = "Old";
    String interruptedLabel = "Interrupted";

    String satellitesInView = "??";
    String satellitesInUse = "??";
    List<Float> accuracyHistory = new ArrayList<>();

    String distanceText = "0 Meters";
    String gpsStatusText = "Disconnected";

    //locations
    Location originLocation;
    /**
     * Both locations start as blank "gps" Locations in onConnected; originLocation keeps time 0
     * until the first real update replaces it.
     */
    Location currentLocation;

    //latest location data
    String latitudeText;
    String latitudeDmsText;
    String longitudeText;
    String longitudeDmsText;
    String accuracyText;
    String altitudeText;
    String bearingText;

    String speedText;
    String speedKmhText;
    String timeText;
    LocationRequest locationRequest;
    boolean hasPendingUpdate = false;
    /**
     * Location.distanceBetween writes the distance in meters to index 0, and only that slot is
     * read.
     */
    float[] distanceResults = new float[5];
    EditText inputEditText = null;

    TextView cancelButtonView;
    TextView statusTextView;
    Dialog realTimeDialog;
    /**
     * Switched between "Cached" and "Realtime" by updateStatusText and written into each log
     * entry.
     */
    String dataSourceLabel = "Cached";
    /**
     * Set in onCreate and cleared in onDestroy; showToast uses it both as a liveness check and as
     * the toast context.
     */
    public static GpsService instance;


    @Override
    public void onCreate() {
        Log.e("GpsService: ", "onCreate()");
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // Runs once per service creation; later start requests go through refreshTracking instead.
        startGpsMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MainService: ","onStartCommand()");
        // Each start request re-runs the permission and GPS checks, so starting a running service
        // retries the connection.
        refreshTracking();
        // The system will not recreate the service after killing it; tracking resumes only on a
        // new start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("MainService: ","onDestroy()");
        instance = null;
        mainHandler = null;
    }

    public void refreshTracking() {
        // A missing permission from hasLocationPermissions stops the whole service instead of
        // waiting for a grant.
        if (!hasLocationPermissions(GpsService.this)) {
            stopTracking();
            return;
        }
        // The client is built once and reused until disconnectGoogleClient nulls it.
        if(googleApiClient == null) {
            buildGoogleClient();
        }
        if(isGpsEnabled()) {
            if (googleApiClient != null) {
                // b() is called only while d() returns false, so repeated starts do not call it
                // again on a client in the other state.
                if (!googleApiClient.d()) {
                    googleApiClient.b();
                }
            }
        } else {
            // With GPS off, tracking is torn down; the enable dialog is launched from
            // startGpsMonitoring, not from here.
            stopTracking();
        }
    }

    void showPermissionDialog() {
        Log.e("GpsService","showGpsPermissionDialog()");
        // An open PermissionRequestActivity means a request is already on screen, so a second one
        // is not stacked.
        if(PermissionRequestActivity.instance != null) {
            return;
        }if (!hasLocationPermissions(this)) {
           showPermissionActivityIfDenied(GpsService.this);
            return;
        }
    }

    void startGpsMonitoring() {
        Log.e("GpsService","showGpsPermissionDialogOrGpsEnableDialog()");
        // The body runs only while locationManager is null, which holds in onCreate, where this is
        // called.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            } else {
                showGpsEnableDialog();
                // The status listener drives updateSatelliteCounts and so hasFix; it is registered
                // only when fine location is granted.
                locationManager.addGpsStatusListener(this);
            }
        }
    }

    void showGpsEnableDialog() {
        Log.e("GpsService","showGpsEnableDialog()");
        if(isGpsEnabled()) {
            return;
        }
        // With the dialog already up, only the time of this attempt is recorded.
        if (GpsInterruptedDialogActivity.instance != null) {
            GpsInterruptedDialogActivity.lastTimeMillis = System.currentTimeMillis();
            return;
        } Intent intent = new Intent(this, GpsInterruptedDialogActivity.class);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void disconnectGoogleClient() {
        if(googleApiClient != null) {
            // The field is cleared only in the branch where d() returns true; otherwise the same
            // client stays for the next refreshTracking.
            if(googleApiClient.d()) {
                googleApiClient.c();
                googleApiClient = null;
            }
        }
    }

    void removeGpsStatusListener() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            // Clearing the manager lets startGpsMonitoring and isGpsEnabled fetch it again later.
            locationManager = null;
        }
    }

    void stopTracking() {
        Log.e("GpsService: ","removeLocationUpdatesAndDisconnectIfRequired");
        // Updates are removed before the disconnect because disconnectGoogleClient can null
        // googleApiClient, after which removeLocationUpdates would skip the removal.
        removeLocationUpdates();
        disconnectGoogleClient();
        removeGpsStatusListener();
        statusMessage = "Waiting for real-time GPS data. ";
        // Ends the service; the static log and status text remain for later readers.
        stopSelf();
    }

    protected synchronized void buildGoogleClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .b();
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.a(1000L); // interval
        locationRequest.b(999L);//fastest interval
        locationRequest.a(0.0F);//Displacement (m)
        locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void requestLocationUpdates() {
        createLocationRequest();
        // Either fine or coarse location is enough here; with neither, a toast is shown and no
        // request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            showToast("No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions");
            return;
        }
        // This service is the listener, so updates arrive in onLocationChanged until
        // removeLocationUpdates runs.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        statusMessage = "Waiting for real-time GPS Data.";
    }

    protected void removeLocationUpdates() {
        if (googleApiClient != null) {
            if (googleApiClient.d()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
        }
        statusMessage = "Stopped";
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("MainActivity: ","onConnectionFailed()");
        statusMessage = "Failed..!";
        showToast("GPS connection attempt was failed!\n\nDid you update the Google Play Services?\n\nDoes the Play Store works properly?");
        // The alert is offered only while MainActivity is live, since it needs an activity window.
        showUpdateRequiredDialog();
    }

    void showUpdateRequiredDialog() {
        if (MainActivity.instance == null) {
            return;
        } else {
            // A service has no window to host an alert, so MainActivity is used as its context.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setTitle("Update Required!");
            builder.setMessage("It seems that Google Play Services is not up to date in your device! Please update it and try again.\n\n"
                    + "Would you like to open the Play Store update page?\n\n" +
                    "Beware that new Google Play Services requires a lot of memory and your attempt may fail " +
                    " if your device has less than 445 MB  of RAM! \n\nSorry for the inconvenience.");

            // "Play Store" sits on the negative button and "Cancel" on the positive one, whose
            // null listener just closes the alert.
            builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + googleServicesPackage));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + googleServicesPackage));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            });
            builder.setPositiveButton("Cancel", null);
            builder.show();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.e("GpsService: ", "onConnected()");
        // Fresh blank locations reset the origin, so each session measures distance from its own
        // first fix.
        currentLocation = new Location("gps");
        originLocation = new Location("gps");
        statusMessage = "Connected. Waiting for satellites signal.";
        // Logs the blank state before any fix arrives.
        updateLocationFields();
        appendLogEntry();
        // Without a live MainActivity there is no dialog or field for the reading: tracking stops.
        if (MainActivity.instance == null || MainActivity.instance.isFinishing()) {
            stopTracking();
            return;
        }
        // The dialog is shown before updates are requested, so the first update already finds it.
        showRealTimeDialog();
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("MainActivity: ","onConnectionSuspended()");
        statusMessage = "Suspended";
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("GpsService: ","onLocationChanged()");
        // The first real fix replaces the blank origin, so distances are measured from it.
        if (originLocation.getTime() == 0) {
            originLocation = location;
        }
        currentLocation = location;
        updateLocationFields();
        appendLogEntry();
        // hasFix comes from the GPS status listener, not from this location. Without a satellite
        // in the fix the dialog stays up and updates keep coming, and each later update while
        // hasFix holds posts another delayed close.
        if(hasFix) {
            finishRealTimeDialog();
        }
    }

    void updateLocationFields() {
        try {
            // With no location set, nothing changes, so the text fields keep earlier values (null
            // before the first).
            if (currentLocation != null) {
                latitudeText = String.valueOf(currentLocation.getLatitude());
                latitudeDmsText = Location.convert(currentLocation.getLatitude(), Location.FORMAT_SECONDS);
                longitudeText = String.valueOf(currentLocation.getLongitude());
                longitudeDmsText = Location.convert(currentLocation.getLongitude(), Location.FORMAT_SECONDS);
                accuracyText = String.valueOf(currentLocation.getAccuracy()) + " Meters";
                altitudeText = String.valueOf(currentLocation.getAltitude()) + " Meters";
                bearingText = String.valueOf(currentLocation.getBearing()) + " Degrees";
                speedText = String.valueOf(currentLocation.getSpeed()) + " Meters/Sec";
                // Converts m/s to km/h, e.g. 10 m/s / 1000 * 3600 = 36.0.
                speedKmhText = String.valueOf(((currentLocation.getSpeed() / 1000) * 3600)) + " Km/Hour";
                timeText = String.valueOf(formatTimeHms(currentLocation.getTime()));
                Location.distanceBetween(originLocation.getLatitude(), originLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), distanceResults);
                distanceText = String.valueOf(distanceResults[0]) + " Meters";
                // Called for its side effect of refreshing gpsEnabled, which the next line reads.
                isGpsEnabled();
                gpsStatusText = (gpsEnabled) ? "Enabled" : "Disabled";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MainService: ", "Exception while retrieving Location details..!");
            Log.e("MainService: ", "" + e.getLocalizedMessage());
            Log.e("MainService: ", "" + e.getMessage());
        }
    }

    void appendLogEntry() {
        // Reaching 5000 entries empties the list rather than dropping the oldest, so after each
        // call it holds 1 to 5000 entries.
        if (listenLog.size() >= 5000) {
            listenLog.clear();
        }
        String logEntry = "";
        // Each entry is one multi-line string built from the last updateLocationFields and
        // updateStatusText results.
        logEntry += timeText + "\n";
        logEntry += "GPS:" + gpsStatusText + "\n";
        logEntry += "Data: " + dataSourceLabel + "\n";
        logEntry += "Satellites: " + satellitesInView + " nos\n";
        logEntry += "Latitude: " + latitudeText + "\n";
        logEntry += "Longitude: " + longitudeText + "\n";
        logEntry += "Latitude: " + latitudeDmsText + "\n";
        logEntry += "Longitude: " + longitudeDmsText + "\n";
        logEntry += "Accuracy: " + accuracyText + "\n";
        logEntry += "Altitude: " + altitudeText + "\n";
        logEntry += "Bearing: " + bearingText + "\n";
        logEntry += "Speed: " + speedText + "\n";
        logEntry += "Speed: " + speedKmhText + "\n";
        logEntry += "Distance: " + distanceText + "\n";
        listenLog.add(logEntry);
    }

    public String formatTime(long timeMillis, String format) {
        return DateFormat.format(format, timeMillis).toString();
    }

    String formatTimeHms(long timeMillis) {
        // "hh" is the 12-hour clock with no AM/PM marker, e.g. 15:04:05 formats as 03:04:05.
        return formatTime(timeMillis, "hh:mm:ss");
    }

    public boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        // Reset first so the result reads false when no LocationManager is available.
        gpsEnabled = false;
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.e("GpsService: ","GPS " + ((gpsEnabled) ? "Enabled" : "Disabled"));
        }
        return gpsEnabled;
    }

    public void updateSatelliteCounts() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        if (gpsStatus == null) {
            // Without fine location on the first call it returns early, leaving the counts and
            // hasFix unchanged.
            if (ActivityCompat.checkSelfPermission(GpsService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } //noinspection MissingPermission
            // The first call gets a new GpsStatus; later calls refill that same object.
            gpsStatus = locationManager.getGpsStatus(null);
        } else {
            locationManager.getGpsStatus(gpsStatus);
        }
        int inView = 0;
        int inUse = 0;
        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        // Becomes true if at least one satellite is used in the fix, e.g. 8 in view with 5 used
        // gives "8", "5" and true.
        hasFix = false;
        for (GpsSatellite satellite : satellites) {
            inView++;
            if (satellite.usedInFix()) {
                inUse++;
                hasFix = true;
            }
        }
        satellitesInView = String.valueOf(inView);
        satellitesInUse = String.valueOf(inUse);
    }

    @Override
    public void onGpsStatusChanged(int i) {
        Log.e("GpsService: ","onGpsStatusChanged()");
        // Counts are refreshed first because the status text reads them.
        updateSatelliteCounts();
        updateStatusText();
    }

    void updateStatusText() {
        if(hasFix) {
            dataSourceLabel = "Realtime" ;
            statusMessage =  "Receiving real-time GPS Data.\n"+
                    "Satellites In View: "+satellitesInView +"\n"+
                    "Satellites In Use: "+ satellitesInUse ;
        } else {
            dataSourceLabel = "Cached";
            statusMessage =  "Waiting for real-time GPS Data.\n"+
                    "Satellites In View: "+satellitesInView +"\n"+
                    "Satellites In Use: "+ satellitesInUse ;
        }
    }

    public void showRealTimeDialog() {
        // Needs a live MainActivity.instance; onConnected checks that just before calling this.
        realTimeDialog = new Dialog(MainActivity.instance, R.style.Custom_Dialog);
        realTimeDialog.setContentView(R.layout.gps_real_time_dialog);
        // Not cancelable, so only the Cancel button or finishRealTimeDialog closes it.
        realTimeDialog.setCancelable(false);
        cancelButtonView = (TextView) realTimeDialog.getWindow().findViewById(R.id.gps_real_time_status_dialog_tv_cancel_button);
        cancelButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stops tracking before dismissing.
                stopTracking();
                realTimeDialog.dismiss();
            }
        });
        realTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on every dismiss ends the refresh loop and makes a pending
                // close callback do nothing.
                realTimeDialog = null;
            }
        });
        // The ad view stays hidden until the a() listener callback makes it visible.
        if(GoogleWalletMain.shouldShowAds()) {
            final AdView adView = (AdView) realTimeDialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener() {
                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.b("0BA6F0BD18EC417AE14090D90A973731");
            adRequestBuilder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            adRequestBuilder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            adRequestBuilder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            adRequestBuilder.b("55D50533C3EB1363D80FB078B83EE425");
            adView.loadAd(adRequestBuilder.a());
        }
        realTimeDialog.show();
        // Called after show() because updateDialogText writes only to a showing dialog.
        updateDialogText();
    }

    void scheduleDialogUpdate() {
        // Re-posts itself with a delay of 1000 as long as the dialog is showing, so statusMessage
        // changes reach the view; the chain ends once it is dismissed.
        GeoUtils.postCallback(1000, new GeoUtils.Callback() {
            @Override
            public void onFinished() {
                try {
                    if (realTimeDialog != null) {
                        if(realTimeDialog.isShowing()){
                            ((TextView) realTimeDialog.getWindow().findViewById(R.id.gps_real_time_status_dialog_tv_message)).setText(statusMessage);
                            scheduleDialogUpdate();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MainService: ", "Exception..!! in updateGpsRealTimeStatusDialog()");
                }
            }
        });
    }

    void updateDialogText() {
        try {
            if (realTimeDialog != null) {
                if(realTimeDialog.isShowing()){
                    ((TextView) realTimeDialog.getWindow().findViewById(R.id.gps_real_time_status_dialog_tv_message)).setText(statusMessage);
                    scheduleDialogUpdate();
                }
            }
        } catch (Exception e) {
            Log.e("MainService: ", "Exception..!! #706)");
        }
    }

    void finishRealTimeDialog() {
        try {
            if (realTimeDialog != null) {
                if (realTimeDialog.isShowing()) {
                    // The close is posted with a delay of 1500 rather than done at once.
                    GeoUtils.postCallback(1500, new GeoUtils.Callback() {
                        @Override
                        public void onFinished() {
                            // Checked again here because Cancel or an earlier callback may have
                            // dismissed the dialog meanwhile; only the first callback that finds
                            // it does the work.
                            if(realTimeDialog != null) {
                                realTimeDialog.dismiss();
                                realTimeDialog = null;
                                if (MainActivity.instance != null) {
                                    // The inputs are filled only when MainActivity's
                                    // gpsLatitudeInput exists.
                                    if(MainActivity.instance.gpsLatitudeInput!= null) {
                                        MainActivity.instance.gpsLatitudeInput.setText("" + latitudeText);
                                        MainActivity.instance.gpsLongitudeInput.setText("" + longitudeText);
                                        MainActivity.instance.gpsAccuracyView.setText(""+accuracyText);
                                        updateAccuracyViews();
                                    }
                                }
                                // Tracking stops once the reading has been handed to MainActivity.
                                stopTracking();
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateAccuracyViews() {
        if(MainActivity.instance == null) {
            return;
        }
        if(MainActivity.instance.firstDialogOpen) {
            if(MainActivity.instance.radiusInput!= null) {
                try {
                    // An empty radius field falls back to 75; non-numeric text throws, is caught
                    // and logged, and leaves the comment as it was.
                    int target = 75;
                    if(!MainActivity.instance.radiusInput.getText().toString().equals("")) {
                        target = Integer.parseInt(MainActivity.instance.radiusInput.getText().toString());
                    }
                    MainActivity.instance.gpsCommentView.setText(getAccuracyComment(target));
                    // updateAccuracyColor also stores the color that animateTextColor then fades.
                    MainActivity.instance.gpsCommentView.setTextColor(updateAccuracyColor(target));
                    animateTextColor(MainActivity.instance.gpsCommentView);
                } catch (Exception e) {
                    Log.e("GpsService", "Exception in updateAccuracyComment() #751");
                }
            }
        }
        // Both branches write gpsCommentView, so if both dialogs are flagged open, the edit
        // dialog's radius wins because it runs last.
        if(MainActivity.instance.editDialogOpen) {
            try {
                if (MainActivity.instance.editRadiusInput != null) {
                    try {
                        int target = 75;
                        if(!MainActivity.instance.editRadiusInput.getText().toString().equals("")) {
                            target = Integer.parseInt(MainActivity.instance.editRadiusInput.getText().toString());
                        }
                        MainActivity.instance.gpsCommentView.setText(getAccuracyComment(target));
                        MainActivity.instance.gpsCommentView.setTextColor(updateAccuracyColor(target));
                        animateTextColor(MainActivity.instance.gpsCommentView);
                    } catch (Exception e) {
                        Log.e("GpsService", "Exception in updateAccuracyComment() #767");
                    }
                }
            } catch (Exception e) {
                Log.e("GpsService", "Exception in updateAccuracyComment()");
            }
        }
    }

    /**
     * Thresholds use integer division of the target; for 75 they are 9, 15, 18, 25, 37 and 75,
     * tested from best to worst against accuracy in meters. An accuracy exactly equal to the
     * target meets no test and returns the last message.
     */
    String getAccuracyComment(int target) {
        if (currentLocation.getAccuracy() < (target / 8)) {
            return "Excellent!\nProceed with the 'Use' Button";
        }
        //VERY GOOD
        if (currentLocation.getAccuracy() < (target / 5)) {
            return "Very Good!\nYou can proceed with the 'Use' Button";
        }
        //GOOD
        if (currentLocation.getAccuracy() < (target / 4)) {
            return "Good!\nYou can proceed but it is better to try again";
        }
        //NOT BAD
        if (currentLocation.getAccuracy() < (target / 3)) {
            return"Not bad!\nI Recommends you to try again. (Please move to window side)";
        }
        //BAD
        if (currentLocation.getAccuracy() < (target / 2)) {
            return "Bad!\nI Strongly recommends you to try again. (Please move to window side)";
        }
        //VERY BAD
        if (currentLocation.getAccuracy() < (target / 1)) {
            return "Very Bad!\nYou must try again.";
        }
        //EXTREMELY BAD
        if (currentLocation.getAccuracy() > target) {
            return "Extremely Bad!\nYou must try again until you see here a positive comment. (Tip: Please move to window side)";
        }
        return "There was some Error..! Please report.";
    }

    int accuracyColor = Color.BLACK;

    /**
     * Uses the same thresholds as getAccuracyComment: the top three bands share one color, the
     * next two get one each, and every worse case gets the last color, including accuracy equal to
     * the target.
     */
    int getAccuracyColor(int target) {
        if (currentLocation.getAccuracy() < (target / 8)) {
            return 0xff154412;
        }
        //VERY GOOD
        if (currentLocation.getAccuracy() < (target / 5)) {
            return 0xff154412;
        }
        //GOOD
        if (currentLocation.getAccuracy() < (target / 4)) {
            return 0xff154412;
        }
        //NOT BAD
        if (currentLocation.getAccuracy() < (target / 3)) {
            return 0xff99621B;
        }
        //BAD
        if (currentLocation.getAccuracy() < (target / 2)) {
            return 0xfffbb320;
        }
        //VERY BAD
        if (currentLocation.getAccuracy() < (target / 1)) {
            return 0xffC5020D;
        }
        //EXTREMELY BAD
        if (currentLocation.getAccuracy() > target) {
            return 0xffC5020D;
        }
        return 0xffC5020D; //EXTREMELY BAD
    }

    int updateAccuracyColor(int target) {
        accuracyColor = getAccuracyColor(target); return accuracyColor;
    }

    int getStoredColor() {return accuracyColor;}
    /**
     * Every color here carries alpha 0xff, so subtracting 0xff000000 keeps the RGB with alpha 0,
     * e.g. 0xff154412 becomes 0x00154412.
     */
    int getStoredColorTransparent() {return accuracyColor - 0xff000000;}

    void animateTextColor(TextView view) {
        // ObjectAnimator needs API 11; below that, the color set earlier stays without animation.
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator colorFade = ObjectAnimator.ofInt(view, "textColor",
                    new int[]{getStoredColor(), getStoredColorTransparent()});
            colorFade.setRepeatCount(ValueAnimator.INFINITE);
            colorFade.setRepeatMode(ValueAnimator.RESTART);
            colorFade.setDuration(1200);
            colorFade.setEvaluator(new ArgbEvaluator());
            colorFade.start();
        }
    }

    static void showPermissionActivityIfDenied(Context context) {
        if(!hasLocationPermissions(context)) {
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            // The context may be a service, which needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    static boolean hasLocationPermissions(Context context) {
        // Runtime permissions start at API 23, so earlier versions count all as granted.
        if(Build.VERSION.SDK_INT < 23) {
            return  true;
        }
        // All six permissions must be granted; the first missing one returns false.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private static Toast toast;
    public static void showToast(final String message) {
        if (!MainActivity.enableToastNotifications) {
            return;
        }
        // Without a live service there is no context, so the message is dropped; mainHandler is
        // set and cleared together with instance.
        if(instance != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // One Toast is reused, so a new message replaces the shown text instead of
                    // queueing behind it.
                    if(toast != null) {
                        toast.setText(message);
                        toast.show();
                    }else {
                        toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }
    }

}
