/*
 * Drives the main screen of a location-based phone-mode app. It keeps a list of user places, each
 * with a title, description, latitude, longitude, radius, action and enabled state. These live in
 * seven parallel string lists and are saved in SharedPreferences as seven '<>'-joined strings. Row
 * views are built from those lists, and every row handler stores its index in selectedIndex before
 * opening a dialog that reads or edits that index, so the lists, the container's children and
 * statusViews must stay in the same order. Edits go through saveLocations() and are followed by a
 * watchdog service start; places can also be shared as files or links and imported back through
 * handleIncomingIntent(). Static fields mirror the settings screen's preferences, and the static
 * instance lets services, receivers and worker threads post work to the live activity.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.d;
import com.google.android.gms.common.e;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static boolean sharedFlag = false;
    /**
     * Set by the save worker when more than one location is counted and MainService reports an
     * active location, and cleared when the count is one or less. onCreate reads it through
     * checkPendingDeletes() to freeze the delete buttons.
     */
    public static boolean pendingDisableDeletes = false;
    /**
     * Only read in this class, by the save worker, to decide pendingDisableDeletes; any other
     * value has to come from outside this class.
     */
    public static int activeLocationCount = 0;
    /**
     * Raised by disableActiveLocation() when it cannot turn off the selected location directly and
     * falls back to starting the watchdog. Lowered again once a direct disable succeeds.
     */
    public static boolean awaitingServiceRestart = false;

    /**
     * The live activity, or null. It is set first thing in onCreate and cleared in onDestroy, so
     * static helpers, receivers and worker threads test it for null before posting to the UI
     * thread, and calls made after destruction do nothing.
     */
    public static MainActivity instance = null;

    /**
     * True only while the delete button's handler runs deleteLocationAndRefresh() on the UI
     * thread; it is lowered again before the watchdog is started.
     */
    public static boolean deleteInProgress = false;

    /**
     * This and the following boolean fields mirror the settings screen. Each default written here
     * equals the default passed to getBoolean in initAndReadSettings(), so a key that was never
     * saved gives the same value before and after the settings are read.
     */
    public static boolean remindEnableGps = true;

    public static boolean enableStrictAccuracy = false;

    public static boolean enableInstantResponse = false;

    public static boolean enableIStayVeryNear = false;

    public static boolean enablePreventFaultyActivation = true;

    public static boolean enablePreventFaultyDeactivation = true;

    public static boolean enablePreventCpuSleep = false;

    public static boolean revertToPreviousMode = false;

    public static boolean enableWalkingMode = false;

    public static boolean enableTravelMode = false;

    public static boolean deactivateDndForWalkTravelModes = true;

    public static boolean enableNotifications = true;

    public static boolean enableGpsInterruptedNotification = false;

    public static boolean enableToastNotifications = true;

    public static boolean persistNotifications = false;

    public static boolean persistNotificationsNormal = false;

    public static boolean ignore20Kph = true;

    public static boolean ignore40Kph = true;


    /**
     * Null until initAndReadSettings() first runs. Being non-null is what makes later calls to
     * that method skip reading and registering again.
     */
    public static SharedPreferences settingsActivityPrefs = null;

    /**
     * Kept in a static field so the registered listener stays reachable. SharedPreferences holds
     * its change listeners only weakly, so an unreferenced anonymous listener could be collected
     * and stop receiving changes.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener = null;



    /**
     * The one toast that showToast() reuses: a new message replaces its text instead of queueing
     * another toast behind the previous one.
     */
    static Toast lastToast = null;

    // Used for file import / export
    public static String tmpFolderName = "GSilencer/tmp";
    public static String exportFolderName = "GSilencer/ExportedLocations";

    public static String testFileName = "testFile";

    /**
     * Extension given to shared location files. The importer accepts only names ending exactly in
     * '.gsl', which matches this value.
     */
    public static String locationFileExtension = ".gsl";
    public static String logFileExtension = ".txt";

    /**
     * Static, so it is shared across activity instances; prepareInterstitial() replaces it and
     * showInterstitial() reads it.
     */
    private static InterstitialAd interstitialAd; // Ads Code


    /**
     * Used both as the runtime permission request code and as the request code for the
     * app-settings screen, so either way back ends in checkPermissionsAfter(1500).
     */
    final int permissionRequestCode = 4799;


    /**
     * enabledStates and the six lists below are parallel: index i in each one describes the same
     * location, and every insertion and removal touches all seven. Values are the stored strings;
     * for example, enabledStates holds 'Enabled' or 'Disabled' and radiuses holds metres as text.
     */
    List<String> enabledStates;

    List<String> titles;
    List<String> descriptions;
    List<String> latitudes;
    List<String> longitudes;
    List<String> radiuses;
    List<String> actions;


    /**
     * Preferences file and keys for the seven lists. Each key stores one string in which every
     * entry is followed by '<>'; for example, the titles Home and Work are stored as
     * 'Home<>Work<>'.
     */
    String prefsName = "l.d.p.name";
    String titleKey = "key.tile";
    String descriptionKey = "key.description";
    String latitudeKey = "key.latitude";
    String longitudeKey = "key.longitude";
    String radiusKey = "key.radius";
    String alertTypeKey = "key.alert.type";
    String enabledStatusKey = "key.enabled.status";

    String waitMessage = "Please Wait..";


    int lastIndex = -1;
    int lastOffset = -1;

    boolean wasPaused = false;
    boolean wasStopped = false;

    /**
     * One status TextView per row, in the same order as the lists. MainService.activeLocations is
     * only trusted when its length equals this list's size.
     */
    List<TextView> statusViews = null;

    /**
     * Index of the location a dialog works on. Every row handler assigns it before opening a
     * dialog, and the fab sets -1 before the add dialog, which appends and never reads it.
     */
    int selectedIndex = 0;

    boolean pendingMapShow = false;

    // radius_help_dialog
    String radiusHelpPrefName = "radius_help_pref";
    /**
     * Preference file and key for the radius help dialog's 'never show' choice. The stored value
     * is true while the help should still be shown.
     */
    String radiusHelpKey = "radius_help_key";

    /**
     * Checked by the worker in showRadiusHelpDialog() and set to true when the dialog is built, so
     * a click and a focus change on the same field do not stack two help dialogs.
     */
    boolean radiusHelpShowing = false;


    String homeNamePrefKey = "b.h.p.home.name";
    String homeKeyName = "b.h.p.home.key";


    // Google Maps
    int[] radiusSteps = new int[] {0, 1, 10, 20, 40, 80, 160, 320, 640, 1280, 2560, 5120, 10240, 20480, 40960,
            81920, 163840, 327680, 655360, 1310720, 2621440, 5242840, 10485760, 20971520};

    float[] zoomLevels = new float[] {21f, 21f, 21f, 20.25f, 19.25f, 18.25f, 17.25f, 16.25f, 15.25f, 14.25f, 13.25f, 12.25f,
            11.25f, 10.25f, 9.25f, 8.25f, 7.25f, 6.25f, 5.25f, 4.25f, 3.25f, 2.25f, 2f, 2f};

    float defaultZoom = 16f;

    /**
     * True while the add, duplicate or prefilled dialog is showing. The action, coordinate and
     * place pickers test it first to decide which input fields receive the picked value.
     */
    boolean firstDialogOpen = false;

    /**
     * Inputs of whichever add-style dialog was built last; they stay set after that dialog closes.
     */
    EditText titleInput = null;
    EditText descriptionInput = null;
    EditText latitudeInput = null;
    EditText longitudeInput = null;
    EditText radiusInput = null;
    EditText actionInput = null;


    /**
     * Same role as firstDialogOpen, for the edit dialog. The pickers check it only when
     * firstDialogOpen is false, so the add-style form wins if both are set.
     */
    boolean editDialogOpen = false;
    EditText editTitleInput = null;
    EditText editDescriptionInput = null;
    EditText editLatitudeInput = null;
    EditText editLongitudeInput = null;
    EditText editRadiusInput = null;
    EditText editActionInput = null;


    /**
     * Built once by showStartupPolicyDialog() and shown again on later calls, since onResume can
     * ask for it on every resume.
     */
    Dialog notificationPolicyDialog = null;

    boolean isFirstRun = true;

    /**
     * Folder for the temporary share files. Each share method recomputes it on its worker thread
     * and publishes it to the file provider class.
     */
    File tmpDirectory = null;


    /**
     * Last version code read by getAppVersionCode(); it stays -1 if the package lookup has never
     * succeeded.
     */
    int appVersionCode = -1;


    String[] shareMethodNames = new String[] {"As Link (eg:- WhatsApp..)", "As File (eg:- Email, Xender..)"};


    /**
     * Views of the GPS read dialog, held in fields. The dialog's Use button reads the coordinates
     * back through gpsLatitudeInput and gpsLongitudeInput.
     */
    EditText gpsLatitudeInput = null;
    EditText gpsLongitudeInput = null;
    TextView gpsAccuracyView = null;
    TextView gpsCommentView = null;

    boolean gpsReadInProgress = false;


    /**
     * Request code that onActivityResult() matches to recognise the place picker's result.
     */
    int placePickerRequestCode = 1413;


    EditText savedLatitudeInput = null;
    EditText savedLongitudeInput = null;


    /**
     * Path of the copy made in the cache directory by handleIncomingIntent().
     * importLocationsFromFile() reads and then deletes the file at this path.
     */
    String importFilePath = "";


    /**
     * Single please-wait dialog, created on first use. pleaseWaitVisible records whether it should
     * be showing now, so a hide that comes before the show has finished still closes it.
     */
    Dialog pleaseWaitDialog = null;
    boolean pleaseWaitVisible = true;

    String appPackageName = "com.gallenex.gsilencer";



    /**
     * Setup order matters. instance must be set before anything can post to it, and
     * loadLocations() must fill the lists before rows are built. rebuildLocationViews() must
     * create statusViews and the rows before updateActiveStatuses() and checkPendingDeletes()
     * touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("MainActivity: ", "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        instance = this;

        // Screen density is stored in GeoUtils before any row is laid out; the developer email
        // also reports this value.
        GeoUtils.density = getResources().getDisplayMetrics().density;


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Adding a location is refused while MainService reports an active one; the
                // warning dialog names the active location instead.
                if(MainService.hasActiveLocationsStatic()){

                    showActiveLocationWarning();

                }else{

                    // The add dialog appends at the end and never reads selectedIndex, so -1 only
                    // marks that no row is selected.
                    selectedIndex = -1;
                    showAddLocationDialog();

                }

            }
        });


        loadLocations();
        rebuildLocationViews();
        updateActiveStatuses();
        checkPendingDeletes();
        // Handles a file, link or map point that the activity was opened with. It runs on a worker
        // thread because a file copy may be involved, and every dialog it opens is posted back
        // through instance.
        handleIncomingIntentAsync();

        // Starts the watchdog service on every creation, whether or not any location is enabled.
        startWatchDog();


        // Whether ads may be shown is decided on a worker thread and only the view work is posted
        // back, so onCreate does not wait on it.
        initAdsAsync();

    }

    @Override
    public void onStart() {
        Log.e("MainActivity: ", "onStart()");

        super.onStart();
    }

    @Override
    public void onRestart(){
        Log.e("MainActivity: ", "onRestart()");

        super.onRestart();
    }

    @Override
    public void onResume(){
        Log.e("MainActivity: ", "onResume()");

        super.onResume();

        // The returned value is ignored here; the call is made for its side effect. On Android 6
        // and above it shows the startup dialog asking for Do Not Disturb access whenever that
        // access is missing.
        isDndPolicyGranted();

        // Tapping the walk or travel mode notification opens this activity, which leads on to the
        // screen that deactivates the active mode.
        if(MainService.walkModeActive || MainService.travelModeActive) startActivity(new Intent(this, WalkTravelActivity.class));
    }

    @Override
    public void onStop(){
        Log.e("MainActivity: ", "onStop()");

        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.e("MainActivity: ", "onDestroy()");

        // Cleared before super.onDestroy(), so later static calls such as showToast() find null
        // and do nothing rather than touch a destroyed activity.
        instance = null;

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and answered with the exit dialog; the activity finishes only from that
        // dialog's Exit button.
        if(keyCode == KeyEvent.KEYCODE_BACK){

            showExitDialog();
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.e("MainActivity: ", "onWindowFocusChanged()");

        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Below Android 6, permissions are granted at install time, so the check returns true there.
     * Otherwise all six permissions must be granted; one missing permission makes the whole result
     * false.
     */
    boolean hasAllPermissions(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Waits delay milliseconds through GeoUtils.postCallback, then, on the UI thread, shows a
     * non-cancelable warning if any permission is still missing. Its Grant button leads either to
     * the request or to the settings screen, and both end in another call with 1500 ms, so the
     * warning keeps returning until everything is granted.
     */
    void checkPermissionsAfter(int delay){

        GeoUtils.postCallback(delay, new GeoUtils.Callback() {
            @Override
            public void onFinished() {

                // The activity may have been destroyed during the delay; with no instance the
                // check is skipped.
                if(instance != null){
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllPermissions()){

                                // Not cancelable, so the only way out is the Grant button.
                                Dialog dialog = new Dialog(MainActivity.this, R.style.Custom_Dialog);
                                dialog.setContentView(R.layout.permission_warning_marshmallo);
                                dialog.setCancelable(false);

                                TextView tvGrantNow = (TextView) dialog.getWindow().findViewById(R.id.permission_dialog_tv_grantnow);


                                tvGrantNow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {


                                        // shouldShowRequestPermissionRationale is false both
                                        // before the first request and after the user has chosen
                                        // not to be asked again. The prompt flag, shared with
                                        // PermissionRequestActivity, tells the first case, which
                                        // gets the request; only the second goes to settings.
                                        SharedPreferences promptPrefs = getSharedPreferences(PermissionRequestActivity.prefsName, MODE_PRIVATE);
                                        if(promptPrefs.getBoolean(PermissionRequestActivity.prefsKey, true) || ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.ACCESS_FINE_LOCATION)){

                                            // Cleared before the first request, so from then on
                                            // shouldShowRequestPermissionRationale alone decides
                                            // between asking again and opening settings.
                                            promptPrefs.edit().putBoolean(PermissionRequestActivity.prefsKey, false).apply();

                                            // Requests all six permissions together under
                                            // permissionRequestCode; the answer arrives in
                                            // onRequestPermissionsResult().
                                            ActivityCompat.requestPermissions(instance,
                                                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                                            Manifest.permission.ACCESS_NETWORK_STATE,
                                                            Manifest.permission.ACCESS_WIFI_STATE,
                                                            Manifest.permission.WAKE_LOCK,
                                                            Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                                                    permissionRequestCode);

                                        } else{

                                            // The user refused before: send them to the app's settings page
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            // Started for a result with the same request code, so
                                            // returning from settings reaches onActivityResult(),
                                            // which rechecks after 1500 ms.
                                            startActivityForResult(intent, permissionRequestCode);

                                        }

                                        dialog.dismiss();

                                    }


                                });

                                dialog.show();

                            }
                        }
                    });



                }

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        Log.e("MainActivity", "onRequestPermissionsResult()");

        // Results for other request codes are not handled here.
        if(requestCode != permissionRequestCode) return;

        // Only the first result is looked at, and a refusal is merely logged. Whatever the answer,
        // the recheck below decides whether the warning is shown again.
        if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            Log.e("MainActivity", "onRequestPermissionsResult() == Not Granted");
        }

        checkPermissionsAfter(1500);

    }

    /**
     * Non-cancelable confirmation for leaving the app. Exit finishes the activity; Cancel only
     * closes the dialog and may show an interstitial, subject to the 60 second throttle.
     */
    private void showExitDialog(){

        final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.exit_dialog);
        dialog.setCancelable(false);

        TextView tvExit = (TextView) dialog.getWindow().findViewById(R.id.exit_dialog_tv_exit);
        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.exit_dialog_tv_cancel);

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() does not destroy the activity at once, so the dismiss that follows
                // still runs while the window exists.
                finish();
                dialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();
            }
        });

        // The banner inside the dialog is requested only when GoogleWalletMain.shouldShowAds() is
        // true. The listener's override makes the view visible when the ad library calls it; the
        // same block is repeated in every dialog below.
        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    void startWatchDog(){

        // Uses the application context, so the start does not depend on this activity staying
        // alive.
        WatchDogService.startWatchDogService(getApplicationContext());

    }

    /**
     * Rebuilds the seven lists from preferences. Titles are split without a limit, which drops
     * trailing empty strings, and the other six with -1, which keeps them: 'Home<>Work<>' gives
     * [Home, Work], while a descriptions string 'a<><>' gives [a, '', '']. The title count drives
     * the loop, so an empty last description still exists at index 1 and the extra trailing '' is
     * never read.
     */
    void loadLocations(){
        SharedPreferences settings;
        settings = getSharedPreferences(prefsName, MODE_PRIVATE);

        // The lists are created once and afterwards only cleared, so code that already holds them
        // keeps valid references after a reload.
        if(titles == null){
            titles = new ArrayList<>();
            descriptions = new ArrayList<>();
            latitudes = new ArrayList<>();
            longitudes = new ArrayList<>();
            radiuses = new ArrayList<>();
            actions = new ArrayList<>();

            enabledStates = new ArrayList<>();
        }

        titles.clear();
        descriptions.clear();
        latitudes.clear();
        longitudes.clear();
        radiuses.clear();
        actions.clear();


        enabledStates.clear();


        String titleStr = settings.getString(titleKey, "");
        String descriptionStr = settings.getString(descriptionKey, "");
        String latitudeStr = settings.getString(latitudeKey, "");
        String longitudeStr = settings.getString(longitudeKey, "");
        String radiusStr = settings.getString(radiusKey, "");
        String alertTypeStr = settings.getString(alertTypeKey, "");
        String enabledStatusStr = settings.getString(enabledStatusKey, "");



        // No stored titles means no locations: the lists stay empty and only the hint toast is
        // shown.
        if(titleStr.length() == 0){
            MainActivity.showToast("Please tap the '"+ "+" +"' button to add new Location.");
            return;
        }

        String[] titlesArr = titleStr.split("<>");
        String[] descriptionsArr = descriptionStr.split("<>", -1);
        String[] latitudesArr = latitudeStr.split("<>", -1);
        String[] longitudesArr = longitudeStr.split("<>", -1);
        String[] radiusesArr = radiusStr.split("<>", -1);
        String[] actionsArr = alertTypeStr.split("<>", -1);
        String[] enabledStateArr = enabledStatusStr.split("<>", -1);



        // Assumes every other stored string has at least as many entries as the titles string.
        // That holds when all seven were written together by saveLocations().
        for(int i=0; i<titlesArr.length; i++){

            titles.add(titlesArr[i]);
            descriptions.add(descriptionsArr[i]);
            latitudes.add(latitudesArr[i]);
            longitudes.add(longitudesArr[i]);
            radiuses.add(radiusesArr[i]);
            actions.add(actionsArr[i]);

            enabledStates.add(enabledStateArr[i]);

        }

    }

    /**
     * Saves the seven lists on a worker thread. First it sets the watchdog's alarm delay to 10000
     * ms and clears its started flag; the callers start the watchdog again after saving.
     */
    void saveLocations(){
        WatchDogService.wdAlarmDelay = 10000L;
        WatchDogService.started = false;

        // The serialisation and write run on a worker thread. It reads copies of the seven lists
        // taken here, so edits made while it runs cannot mix into this save.
        final List<String> titles = new ArrayList<>(this.titles), descriptions = new ArrayList<>(this.descriptions),
                latitudes = new ArrayList<>(this.latitudes), longitudes = new ArrayList<>(this.longitudes),
                radiuses = new ArrayList<>(this.radiuses), actions = new ArrayList<>(this.actions),
                enabledStates = new ArrayList<>(this.enabledStates);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mainServiceDelayed stays true for the whole write and is cleared at the end, and
                // lastActiveIndex is reset to -1 before the new data is written.
                WatchDogService.mainServiceDelayed = true;
                MainService.lastActiveIndex = -1;

                String titleStr = "";
                String descriptionStr = "";
                String latitudeStr = "";
                String longitudeStr = "";
                String radiusStr = "";
                String alertTypeStr = "";
                String enabledStatusStr = "";



                // Each value is followed by '<>', the exact format loadLocations() splits: titles
                // Home and Work become 'Home<>Work<>'. With no locations every string is '', which
                // loadLocations() reads as an empty list.
                for(int i=0; i < titles.size(); i++){

                    titleStr = titleStr + titles.get(i) + "<>";
                    descriptionStr = descriptionStr + descriptions.get(i) + "<>";
                    latitudeStr = latitudeStr + latitudes.get(i) + "<>";
                    longitudeStr = longitudeStr + longitudes.get(i) + "<>";
                    radiusStr = radiusStr + radiuses.get(i) + "<>";
                    alertTypeStr = alertTypeStr + actions.get(i) + "<>";
                    enabledStatusStr = enabledStatusStr + enabledStates.get(i) + "<>";

                }

                SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


                editor.putString(titleKey, titleStr);
                editor.putString(descriptionKey, descriptionStr);
                editor.putString(latitudeKey, latitudeStr);
                editor.putString(longitudeKey, longitudeStr);
                editor.putString(radiusKey, radiusStr);
                editor.putString(alertTypeKey, alertTypeStr);

                editor.putString(enabledStatusKey, enabledStatusStr);

                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // read made right after this returns the new strings.
                editor.apply();



                // With more than one counted location and an active one, deletes are marked as
                // pending. A count of one or less clears the mark, and in the remaining case the
                // flag keeps its old value.
                if(activeLocationCount > 1){
                    if (MainService.hasActiveLocationsStatic()) {
                        pendingDisableDeletes = true;
                    }

                }else{
                    pendingDisableDeletes = false;
                }

                WatchDogService.mainServiceDelayed = false;

            }
        }).start();

    }

    /**
     * Shows the active mode on each active row. The service's array is ignored unless its length
     * matches the row count, since a different length means it describes another list. For each
     * active index all texts are cleared first, so when several are active only the last one keeps
     * its text.
     */
    void updateActiveStatuses(){

        if(MainService.activeLocations == null || MainService.activeLocations.length != statusViews.size()) return;

        for(int i=0; i<MainService.activeLocations.length; i++){


            if(MainService.activeLocations[i]){

                clearStatusTexts();

                // The mode shown comes from WatchDogService.locationAlertTypes at the same index,
                // so that list must follow the same order as the rows.
                statusViews.get(i).setText("'" + WatchDogService.locationAlertTypes.get(i) + "' mode is Active");

                // ObjectAnimator exists from API 11; on older versions the text is shown without
                // blinking.
                if(Build.VERSION.SDK_INT >= 11){
                    // Animates only alpha: 0xFF154412 and 0x00154412 share the colour 0x154412, so
                    // the text fades from opaque to transparent every 800 ms and restarts forever.
                    // ArgbEvaluator interpolates each channel separately; without it the raw ints
                    // would be interpolated and pass through unrelated colours.
                    ObjectAnimator anim = ObjectAnimator.ofInt(statusViews.get(i), "textColor", 0xFF154412, 0x00154412);
                    anim.setRepeatCount(ValueAnimator.INFINITE);
                    anim.setRepeatMode(ValueAnimator.RESTART);
                    anim.setDuration(800);
                    anim.setEvaluator(new ArgbEvaluator());
                    anim.start();
                }

            }

        }
    }

    /**
     * Blanks every row's status text; it does nothing before statusViews exists.
     */
    void clearStatusTexts(){

        if(statusViews != null){
            for(int i=0; i<statusViews.size(); i++){

                statusViews.get(i).setText("");

            }
        }

    }

    /**
     * Appends one inflated row per location to the container and creates a fresh statusViews list.
     * It never removes children, so callers empty the container with clearLocationViews() first;
     * otherwise old rows stay on screen and row indexes no longer match list indexes.
     */
    void rebuildLocationViews(){

        updateHelpLinkVisibility();

        statusViews = new ArrayList<>();

        final LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);

        for(int i=0; i < titles.size(); i++){

            // Inflated with no parent; the layout params are created when the row is added to the
            // container below.
            final View locationView = getLayoutInflater().inflate(R.layout.location_view, null, false);
            TextView tvTitle = (TextView) locationView.findViewById(R.id.location_view_tv_title);
            tvTitle.setText(titles.get(i));
            TextView tvDescription = (TextView) locationView.findViewById(R.id.location_view_tv_description);
            tvDescription.setText(descriptions.get(i));
            // Each handler captures the row index fixed at build time. Inserting or removing a
            // location shifts the indexes, which is why those paths clear and rebuild every row
            // instead of patching one.
            final int position = i;
            TextView tvDelete = (TextView) locationView.findViewById(R.id.location_view_tv_delete_button);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedIndex = position;

                    // Editing or deleting is refused while a location is active. With no rows
                    // built, statusViews is empty and the action goes through.
                    if(MainService.hasActiveLocationsStatic() && statusViews.size() > 0){

                        showActiveLocationWarning();

                    }else{

                        showConfirmDeleteDialog();

                    }

                }
            });

            TextView tvEdit = (TextView) locationView.findViewById(R.id.location_view_tv_edit);
            tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedIndex = position;

                    if(MainService.hasActiveLocationsStatic() && statusViews.size() > 0){

                        showActiveLocationWarning();

                    }else{

                        showEditLocationDialog();

                    }

                }
            });

            Switch cbEnabledStatus = (Switch) locationView.findViewById(R.id.location_view_cb_enabled);
            // The state is set before the listener is attached, so filling in the switch does not
            // trigger a save.
            cbEnabledStatus.setChecked(enabledStates.get(i).equals("Enabled")? true : false);
            cbEnabledStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    selectedIndex = position;

                    // Order of a toggle: update the list, save, show 'Please Wait..' on the row,
                    // then either turn the active location off at once or start the watchdog so it
                    // can pick up the newly enabled one.
                    setEnabledState(b);
                    saveLocations();

                    setStatusWaiting();

                    if(!b){
                        // Deactivation..
                        disableActiveLocation();
                    } else{
                        // Activation..
                        WatchDogService.startWatchDogService(getApplicationContext());
                    }

                }
            });

            // Interaction with the maps..
            TextView tvMapView = (TextView) locationView.findViewById(R.id.location_view_tv_map_view);
            tvMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedIndex = position;

                    openMapView();

                }
            });


            TextView tvShare = (TextView) locationView.findViewById(R.id.location_view_tv_share_button);
            tvShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedIndex = position;

                    showShareOptionsDialog();

                }
            });


            TextView tvStatus = (TextView) locationView.findViewById(R.id.location_view_tv_current_status);
            statusViews.add(tvStatus);



            TextView tvMoreMenu = (TextView) locationView.findViewById(R.id.location_view_tv_more_menus);
            tvMoreMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedIndex = position;

                    // The more menu offers duplication, which is blocked while any location is
                    // active; both the toast and the warning dialog appear.
                    if(MainService.hasActiveLocationsStatic()){

                        showToast("Disable the active Location and try again.. ");
                        showActiveLocationWarning();
                        return;

                    }

                    showDuplicateLocationDialog(); // Ie:- More Menu

                }
            });


            // addView gives the row default LinearLayout params because it was inflated without a
            // parent. That is why getLayoutParams() below returns non-null params of the type it
            // is cast to.
            vllMain.addView(locationView); // Add child views..

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) locationView.getLayoutParams();
            // A bottom margin of 4 dp, converted to pixels, is the only gap between rows.
            params.setMargins(0, 0, 0, GeoUtils.toPixels(4));
            locationView.setLayoutParams(params);
        }

    }

    /**
     * Appends a single row for the last location, which the add paths have just appended to the
     * lists. Its status view is appended to statusViews, keeping the view list in step with the
     * lists without rebuilding the rows before it.
     */
    void addLocationView(){

        updateHelpLinkVisibility();

        final LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);



        // Will be added to the last of the view group..
        final int position = titles.size() - 1;

        final View locationView = getLayoutInflater().inflate(R.layout.location_view, null, false);
        TextView tvTitle = (TextView) locationView.findViewById(R.id.location_view_tv_title);
        tvTitle.setText(titles.get(titles.size() - 1));
        TextView tvDescription = (TextView) locationView.findViewById(R.id.location_view_tv_description);
        tvDescription.setText(descriptions.get(titles.size() - 1));
        TextView tvDelete = (TextView) locationView.findViewById(R.id.location_view_tv_delete_button);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedIndex = position;

                if(MainService.hasActiveLocationsStatic() && statusViews.size() > 0){

                    showActiveLocationWarning();

                }else{

                    showConfirmDeleteDialog();

                }

            }
        });

        TextView tvEdit = (TextView) locationView.findViewById(R.id.location_view_tv_edit);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedIndex = position;

                if(MainService.hasActiveLocationsStatic() && statusViews.size() > 0){

                    showActiveLocationWarning();

                }else{

                    showEditLocationDialog();

                }

            }
        });

        Switch cbEnabledStatus = (Switch) locationView.findViewById(R.id.location_view_cb_enabled);
        // Reads the last entry, which is the same index as position.
        cbEnabledStatus.setChecked(enabledStates.get(titles.size() - 1).equals("Enabled")? true : false);
        cbEnabledStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                selectedIndex = position;

                setEnabledState(b);
                saveLocations();

                setStatusWaiting();

                if(!b){
                    // Deactivation..
                    disableActiveLocation();
                } else{
                    // Activation..
                    WatchDogService.startWatchDogService(getApplicationContext());
                }

            } // End on checked changed()..
        });


        // Interaction with the maps..
        TextView tvMapView = (TextView) locationView.findViewById(R.id.location_view_tv_map_view);
        tvMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedIndex = position;

                openMapView();
            }
        });

        TextView tvShare = (TextView) locationView.findViewById(R.id.location_view_tv_share_button);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedIndex = position;

                showShareOptionsDialog();

            }
        });


        TextView tvStatus = (TextView) locationView.findViewById(R.id.location_view_tv_current_status);
        statusViews.add(tvStatus);



        TextView tvMoreMenu = (TextView) locationView.findViewById(R.id.location_view_tv_more_menus);
        tvMoreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedIndex = position;

                if(MainService.hasActiveLocationsStatic()){

                    showToast("Disable the active Location and try again.. ");
                    showActiveLocationWarning();
                    return;

                }

                showDuplicateLocationDialog(); // Ie:- More Menu

            }
        });


        vllMain.addView(locationView); // Add child views..

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) locationView.getLayoutParams();
        params.setMargins(0, 0, 0, GeoUtils.toPixels(4));
        locationView.setLayoutParams(params);

    }

    /**
     * After an edit, rewrites only the title and description of the row at selectedIndex, the two
     * values a row shows; the row's handlers already point at that index.
     */
    void refreshLocationView(){

        updateHelpLinkVisibility();

        final LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);
        // selectedIndex must match a child index; this holds because the edit flow neither adds
        // nor removes rows.
        View locationView = vllMain.getChildAt(selectedIndex);
        TextView tvTitle = (TextView) locationView.findViewById(R.id.location_view_tv_title);
        tvTitle.setText(titles.get(selectedIndex));
        TextView tvDescription = (TextView) locationView.findViewById(R.id.location_view_tv_description);
        tvDescription.setText(descriptions.get(selectedIndex));

    }

    /**
     * The help link shows only while there are no locations; every path that changes the row count
     * calls this first.
     */
    void updateHelpLinkVisibility(){

        TextView tvHelpLink = (TextView) findViewById(R.id.content_main_tv_help_link);
        if(titles.size() == 0) tvHelpLink.setVisibility(View.VISIBLE); else tvHelpLink.setVisibility(View.GONE);

    }

    /**
     * Opens the link kept in a string resource. Any failure, such as no app able to view it, is
     * caught and logged. The menu calls it with a null view, which the method never reads.
     */
    public void youtubeLinkTvClicked(View v){

        try{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_playlist_link))));
        }catch(Exception e){
            e.printStackTrace();
            Log.e("MainActivity", "Exception in youtubeLinkTvClicked()");
        }

    }


    /**
     * Opens the add layout filled with the selected location. Save inserts the copy right after
     * the original: with rows A, B, C and selectedIndex 1, the lists become A, B, B', C, and every
     * row is rebuilt because later indexes shift.
     */
    void showDuplicateLocationDialog(){
        final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.add_new_location);
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_title);
        tvTitle.setText("Duplicate Location");


        TextView tvCancelButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_cancel_button);
        tvCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                dialog.dismiss();
            }
        });


        final TextView tvSaveButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_save_button);
        final EditText titleInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_title);
        // Published to the shared field so the pickers opened from this dialog write into it.
        titleInput = titleInputEt;
        titleInputEt.setText(titles.get(selectedIndex));
        titleInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() != 0){
                    tvSaveButton.setEnabled(true);
                }else{
                    tvSaveButton.setEnabled(false);
                }
            }
        });
        // The watcher was added after the title was filled and has not fired, so the save button
        // is enabled here for the prefilled title.
        tvSaveButton.setEnabled(true);
        final EditText descriptionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_description);
        descriptionInput = descriptionInputEt;
        descriptionInputEt.setText(descriptions.get(selectedIndex));
        final EditText latitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_latitude);
        latitudeInput = latitudeInputEt;
        latitudeInputEt.setText(latitudes.get(selectedIndex));
        latitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicking or focusing a coordinate field opens the menu of ways to fill it,
                // instead of plain typing.
                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        latitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText longitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_longitude);
        longitudeInput = longitudeInputEt;
        longitudeInputEt.setText(longitudes.get(selectedIndex));
        longitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        longitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText radiusInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_radius);
        radiusInput = radiusInputEt;
        radiusInput.setText(radiuses.get(selectedIndex));
        radiusInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The help dialog appears only while its 'never show' choice is unset.
                showRadiusHelpDialog();

            }
        });
        radiusInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showRadiusHelpDialog();

            }
        });

        final EditText actionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_action);
        actionInput = actionInputEt;
        actionInput.setText(actions.get(selectedIndex));
        actionInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showActionPickerDialog();

            }
        });
        actionInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showActionPickerDialog();

            }
        });


        tvSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // '<>' separates entries in storage, so it is replaced with '_' in typed text:
                // 'a<>b' is stored as 'a_b' and cannot split one location into two.
                titles.add(selectedIndex + 1, titleInputEt.getText().toString().replaceAll("<>", "_"));
                descriptions.add(selectedIndex + 1, descriptionInputEt.getText().toString().replaceAll("<>", "_"));
                latitudes.add(selectedIndex + 1, latitudeInput.getText().toString().replaceAll("<>", "_"));
                longitudes.add(selectedIndex + 1, longitudeInput.getText().toString().replaceAll("<>", "_"));

                // An empty radius is stored as '75' and an empty action as 'Vibrate', the same
                // defaults the other dialogs use.
                if(radiusInputEt.getText().toString().equals("")){
                    radiuses.add(selectedIndex + 1, "75");
                }else{
                    radiuses.add(selectedIndex + 1, radiusInputEt.getText().toString());
                }

                if(actionInputEt.getText().toString().equals("")){
                    actions.add(selectedIndex + 1, "Vibrate");
                }else{
                    actions.add(selectedIndex + 1, actionInputEt.getText().toString());
                }


                // Reads index selectedIndex, which is still the original, because the copy was
                // inserted at selectedIndex + 1.
                enabledStates.add(selectedIndex + 1, (enabledStates.get(selectedIndex))); // Copy the status of the original for duplicate location


                // saveLocations() copies the lists on this thread, so the rebuild that follows
                // cannot race with the worker that writes them.
                saveLocations();


                clearLocationViews();
                rebuildLocationViews();
                // The watchdog starts after the new data has been handed to the save worker.
                WatchDogService.startWatchDogService(getApplicationContext());
                // The copy sits at selectedIndex + 1, and its row exists after the rebuild above,
                // so that index is in range.
                setNextStatusWaiting();


                showInterstitial();


                dialog.dismiss();

            }
        });

        // firstDialogOpen follows the dialog's visible life, which is how the pickers know this
        // form is the one to fill.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                firstDialogOpen = true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                firstDialogOpen = false;
            }
        });


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * Turns off the selected location at once when the running service has a matching, in-range
     * active entry for it. It marks the location disabled in the watchdog, clears its flag,
     * restores the Do Not Disturb filter and ringer mode, and resets the service's state. When
     * MainService is not running or its array does not match, it only raises
     * awaitingServiceRestart and starts the watchdog.
     */
    void disableActiveLocation() {

        // The checks run left to right, so the length test against selectedIndex comes before the
        // array is indexed.
        if(MainService.instance != null && MainService.activeLocations != null && MainService.activeLocations.length == statusViews.size() && MainService.activeLocations.length > selectedIndex && MainService.activeLocations[selectedIndex]){

            try{

                WatchDogService.locationEnabledStatuses.set(selectedIndex, "Disabled");


                MainService.activeLocations[selectedIndex] = false;


                MainService.instance.restoreInterruptionFilter();
                MainService.instance.restoreRingerMode();

                MainService.instance.clearCurrentLocationText();
                MainService.pendingHereCheck = true;

                MainService.coreApplied = false;

                statusViews.get(selectedIndex).setText("");

                awaitingServiceRestart = false;

            }catch(Exception e){
                // Any exception is printed, and the method returns without starting the watchdog.
                e.printStackTrace();
            }

            return;
        }

        awaitingServiceRestart = true;
        WatchDogService.startWatchDogService(getApplicationContext());
    }

    void disableActiveLocationSafely() {

        try {

            if (MainService.instance == null || MainService.activeLocations == null || MainService.activeLocations.length != statusViews.size() || MainService.activeLocations.length <= selectedIndex) {
                return;
            }


            if (MainService.activeLocations[selectedIndex]) {

                try {

                    WatchDogService.locationEnabledStatuses.set(selectedIndex, "Disabled");


                    MainService.activeLocations[selectedIndex] = false;


                    MainService.instance.restoreInterruptionFilter();
                    MainService.instance.restoreRingerMode();

                    MainService.instance.clearCurrentLocationText();
                    MainService.pendingHereCheck = true;

                    MainService.coreApplied = false;

                    statusViews.get(selectedIndex).setText("");

                    awaitingServiceRestart = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * selectedIndex must be a valid row; the callers run this right after toggling or editing that
     * row.
     */
    void setStatusWaiting(){

        statusViews.get(selectedIndex).setText("Please Wait..");

    }

    /**
     * Marks the newest row, the one addLocationView() has just appended.
     */
    void setLastStatusWaiting(){

        statusViews.get(statusViews.size() - 1).setText("Please Wait..");

    }

    void setNextStatusWaiting(){

        statusViews.get(selectedIndex + 1).setText("Please Wait..");

    }

    /**
     * Returns null instead of throwing when i is outside the rows.
     */
    TextView getStatusTextView(int i) {

        try {

            return statusViews.get(i);

        }
        catch (Exception e)
        {
            Log.e("MainActivity", "Exception in getStatusTextView()");
        }

        return null;

    }

    /**
     * Rows compare against the exact string 'Enabled'; any other value shows the switch as off.
     */
    void setEnabledState(boolean enabled){
        if(enabled){
            enabledStates.set(selectedIndex, "Enabled");
        }else{
            enabledStates.set(selectedIndex, "Disabled");
        }
    }

    void clearLocationViews(){
        LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);
        vllMain.removeAllViews();
    }

    /**
     * Removes the same index from all seven lists so they stay parallel.
     */
    void removeCurrentLocation(){
        titles.remove(selectedIndex);
        descriptions.remove(selectedIndex);
        latitudes.remove(selectedIndex);
        longitudes.remove(selectedIndex);
        radiuses.remove(selectedIndex);
        actions.remove(selectedIndex);

        enabledStates.remove(selectedIndex);

    }

    /**
     * The save copies the lists before the views are rebuilt, and the rebuild rebinds every
     * remaining row to its new index.
     */
    void deleteLocationAndRefresh(){
        removeCurrentLocation();
        saveLocations();
        clearLocationViews();
        rebuildLocationViews();
    }

    /**
     * Warning shown whenever a change is refused because a location is active. The dialog names
     * the active location when its index falls inside WatchDogService.locationNames, and the name
     * blinks like the row status text.
     */
    void showActiveLocationWarning(){

        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.suggestion_deletion);
        dialog.setCancelable(false);

        TextView tvOkButton = (TextView) dialog.getWindow().findViewById(R.id.suggest_disable_dialog_tv_ok_button);

        tvOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        TextView tvLocationName = (TextView) dialog.getWindow().findViewById(R.id.suggestion_deletion_dialog_tv_location_name);
        if(WatchDogService.locationNames != null && MainService.findActiveLocationIndexStatic() < WatchDogService.locationNames.size())
            tvLocationName.setText("[ '" + WatchDogService.locationNames.get(MainService.findActiveLocationIndexStatic())  + "' Is Active]");

        if(Build.VERSION.SDK_INT >= 11){
            ObjectAnimator anim = ObjectAnimator.ofInt(tvLocationName, "textColor", 0xFF154412, 0x00154412);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.RESTART);
            anim.setDuration(800);
            anim.setEvaluator(new ArgbEvaluator());
            anim.start();
        }

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();

    }

    /**
     * Defaults to true, so the help is shown until the user ticks 'never show'.
     */
    boolean shouldShowRadiusHelp(){

        SharedPreferences prefs = getSharedPreferences(radiusHelpPrefName, MODE_PRIVATE);

        boolean status = prefs.getBoolean(radiusHelpKey, true);

        return status;

    }

    void setRadiusHelpEnabled(boolean enabled){

        SharedPreferences prefs = getSharedPreferences(radiusHelpPrefName, MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(radiusHelpKey, enabled);
        editor.apply();

    }

    /**
     * Reads the preference and the showing flag on a worker thread, then builds the dialog on the
     * UI thread through instance. On dismiss, focus returns to the radius field of whichever form
     * is open and the keyboard is forced open, since the help took the place of typing.
     */
    void showRadiusHelpDialog(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                if(!shouldShowRadiusHelp()) return;

                if(radiusHelpShowing) return;

                if(instance != null){
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = new Dialog(instance, R.style.Custom_Dialog);
                            dialog.setContentView(R.layout.radius_help_dialog);
                            dialog.setCancelable(false);

                            TextView tvOk = (TextView) dialog.getWindow().findViewById(R.id.radius_help_dialog_tv_ok);
                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    dialog.dismiss();

                                }
                            });

                            CheckBox cbNeverShow = (CheckBox) dialog.getWindow().findViewById(R.id.radius_help_dialog_cb_never_show);
                            cbNeverShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                    // Stored inverted: checked means false, so the help is not
                                    // shown again.
                                    setRadiusHelpEnabled(!b);

                                }
                            });

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    InputMethodManager imm = (InputMethodManager)getSystemService(
                                            Context.INPUT_METHOD_SERVICE);

                                    if(firstDialogOpen && radiusInput != null){
                                        radiusInput.requestFocus();
                                        // SHOW_FORCED asks for the keyboard to stay open until the
                                        // user closes it.
                                        imm.toggleSoftInputFromWindow(radiusInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                                    }

                                    if(editDialogOpen && editRadiusInput != null){
                                        editRadiusInput.requestFocus();
                                        imm.toggleSoftInputFromWindow(editRadiusInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                                    }

                                }
                            });

                            radiusHelpShowing = true;

                            if(GoogleWalletMain.shouldShowAds()){

                                final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
                                adView.setAdListener(new AdListener(){

                                    @Override
                                    public void a() {
                                        super.a();
                                        adView.setVisibility(View.VISIBLE);
                                    }

                                });

                                AdRequest.Builder builder = new AdRequest.Builder();

                                builder.b("0BA6F0BD18EC417AE14090D90A973731");
                                builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
                                builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
                                builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
                                builder.b("55D50533C3EB1363D80FB078B83EE425");


                                AdRequest adRequest = builder.a();
                                adView.loadAd(adRequest);

                            }



                            dialog.show();

                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Confirmation for deleting the selected location. Delete removes it, saves, rebuilds the rows
     * and then starts the watchdog.
     */
    void showConfirmDeleteDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.confirm_location_removal_dialog);
        dialog.setCancelable(false);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.confirm_location_deletion_tv_cancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();

            }
        });

        TextView tvDelete = (TextView) dialog.getWindow().findViewById(R.id.confirm_location_deletion_tv_delete);

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Raised and lowered on the UI thread around a synchronous call; the save it
                // triggers runs on a worker thread after the flag is already down again.
                deleteInProgress = true;

                deleteLocationAndRefresh();

                deleteInProgress = false;

                WatchDogService.startWatchDogService(getApplicationContext());

                showInterstitial();

                dialog.dismiss();

            }
        });



        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * pendingDisableDeletes is set by a save worker, so a new activity can start with its delete
     * buttons frozen.
     */
    void checkPendingDeletes(){

        if(pendingDisableDeletes) {

            disableAllDeleteButtons();

        }

    }

    /**
     * The delete buttons are hidden and made unclickable, a progress bar is shown in their place,
     * and the enable switches are frozen. enableAllDeleteButtons() reverses each of these steps.
     */
    void disableAllDeleteButtons() {

        // Any row missing from the container makes getChildAt return null and throw. The catch
        // logs it, and the rows after that one keep their buttons.
        showToast("Disable the active location firstly.. and avoid waiting when deleting multiple locations");

        try{
            LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);
            for(int i = 0; i < titles.size(); i++){
                TextView tvDelete = (TextView) vllMain.getChildAt(i).findViewById(R.id.location_view_tv_delete_button);
                tvDelete.setVisibility(View.INVISIBLE);
                tvDelete.setClickable(false);
                ProgressBar pbDelete = (ProgressBar) vllMain.getChildAt(i).findViewById(R.id.location_view_pb_delete);
                pbDelete.setVisibility(View.VISIBLE);
                Switch cbEnabled = (Switch) vllMain.getChildAt(i).findViewById(R.id.location_view_cb_enabled);
                cbEnabled.setEnabled(false);
            }
        }
        catch(Exception e){
            Log.e("MainActivity: ", "Exception in disableAllDeleteButtons()");
        }

    }

    /**
     * Restores each row's delete button, hides its progress bar and unfreezes its switch, the
     * reverse of disableAllDeleteButtons().
     */
    void enableAllDeleteButtons() {

        try{
            LinearLayout vllMain = (LinearLayout)findViewById(R.id.content_main_vll_main);
            for(int i = 0; i < titles.size(); i++){
                TextView tvDelete = (TextView) vllMain.getChildAt(i).findViewById(R.id.location_view_tv_delete_button);
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setClickable(true);
                ProgressBar pbDelete = (ProgressBar) vllMain.getChildAt(i).findViewById(R.id.location_view_pb_delete);
                pbDelete.setVisibility(View.GONE);
                Switch cbEnabled = (Switch) vllMain.getChildAt(i).findViewById(R.id.location_view_cb_enabled);
                cbEnabled.setEnabled(true);

            }
        }
        catch(Exception e){
            Log.e("MainActivity: ", "Exception in enableAllDeleteButtons()");
        }

    }

    /**
     * Passes the selected location to GoogleMapsActivity through its static fields, then starts
     * it. Empty strings become 0. If a number cannot be parsed, the fields after it keep their
     * previous values and the map still starts: latitude '12.5', longitude '' and radius 'x' give
     * 12.5, 0 and the old distance.
     */
    void openMapView(){

        GoogleMapsActivity.targetIndex = selectedIndex;
        GoogleMapsActivity.markerTitle = titles.get(selectedIndex);
        GoogleMapsActivity.markerSnippet = descriptions.get(selectedIndex);

        try{

            if(latitudes.get(selectedIndex).equals("")){
                GoogleMapsActivity.targetLatitude = 0;
            }else{
                GoogleMapsActivity.targetLatitude = Double.parseDouble(latitudes.get(selectedIndex));
            }

            if(longitudes.get(selectedIndex).equals("")){
                GoogleMapsActivity.targetLongitude = 0;
            }else{
                GoogleMapsActivity.targetLongitude = Double.parseDouble(longitudes.get(selectedIndex));
            }

            if(radiuses.get(selectedIndex).equals("")){
                GoogleMapsActivity.targetDistance = 0;
            }else{
                GoogleMapsActivity.targetDistance = Integer.parseInt(radiuses.get(selectedIndex));
            }

        }catch(NumberFormatException e){
            MainActivity.showToast("NumberFormatException occured while reading Maps Data..!");
            Log.e("RouteViewActivity: ", "View in Maps: NumberFormatException..!");
        }

        startActivity(new Intent(this, GoogleMapsActivity.class));

        showToast("Please wait..\n\nStarting Map View..");

    }

    /**
     * Blank add form. Save appends the typed values to the end of every list, saves, appends one
     * row and marks its status as waiting. The title watcher enables Save only while the title is
     * non-empty.
     */
    void showAddLocationDialog(){
        final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.add_new_location);
        dialog.setCancelable(false);


        TextView tvCancelButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_cancel_button);
        tvCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                dialog.dismiss();
            }
        });


        final TextView tvSaveButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_save_button);
        final EditText titleInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_title);
        titleInput = titleInputEt;
        titleInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() != 0){
                    tvSaveButton.setEnabled(true);
                }else{
                    tvSaveButton.setEnabled(false);
                }
            }
        });

        final EditText descriptionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_description);
        descriptionInput = descriptionInputEt;
        final EditText latitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_latitude);
        latitudeInput = latitudeInputEt;
        latitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        latitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText longitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_longitude);
        longitudeInput = longitudeInputEt;
        longitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        longitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText radiusInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_radius);
        radiusInput = radiusInputEt;
        radiusInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showRadiusHelpDialog();

            }
        });
        radiusInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showRadiusHelpDialog();

            }
        });

        final EditText actionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_action);
        actionInput = actionInputEt;
        actionInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showActionPickerDialog();

            }
        });
        actionInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showActionPickerDialog();

            }
        });





        tvSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                titles.add(titleInputEt.getText().toString().replaceAll("<>", "_"));
                descriptions.add(descriptionInputEt.getText().toString().replaceAll("<>", "_"));
                latitudes.add(latitudeInput.getText().toString().replaceAll("<>", "_"));
                longitudes.add(longitudeInput.getText().toString().replaceAll("<>", "_"));

                if(radiusInputEt.getText().toString().equals("")){
                    radiuses.add("75");
                }else{
                    radiuses.add(radiusInputEt.getText().toString());
                }

                if(actionInputEt.getText().toString().equals("")){
                    actions.add("Vibrate");
                }else{
                    actions.add(actionInputEt.getText().toString());
                }


                // New locations always start enabled.
                enabledStates.add("Enabled");


                saveLocations();

                // The row is added on its own because the new location is last and no existing
                // index moves.
                addLocationView();
                WatchDogService.startWatchDogService(getApplicationContext());
                setLastStatusWaiting();



                showInterstitial();


                dialog.dismiss();

            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                firstDialogOpen = true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                firstDialogOpen = false;
            }
        });


        latitudeInput.getText().clear();
        longitudeInput.getText().clear();



        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }


    /**
     * Add form filled with values from an incoming maps link or share link. Unlike the blank form,
     * the radius field has no help listener, and the new row is not marked as waiting after
     * saving.
     */
    void showPrefilledLocationDialog(String title, String description, String latitude, String longitude, String radius, String action){

        final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.add_new_location);
        dialog.setCancelable(false);


        TextView tvCancelButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_cancel_button);
        tvCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial();
                dialog.dismiss();
            }
        });


        final TextView tvSaveButton = (TextView) dialog.getWindow().findViewById(R.id.add_location_tv_save_button);
        final EditText titleInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_title);
        titleInput = titleInputEt;
        titleInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() != 0){
                    tvSaveButton.setEnabled(true);
                }else{
                    tvSaveButton.setEnabled(false);
                }
            }
        });
        // The title is set after the watcher is attached, so the watcher runs and Save starts
        // enabled only when the incoming title is non-empty.
        titleInputEt.setText(title);

        final EditText descriptionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_description);
        descriptionInputEt.setText(description);
        descriptionInput = descriptionInputEt;


        final EditText latitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_latitude);
        latitudeInputEt.setText(latitude);
        latitudeInput = latitudeInputEt;


        latitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        latitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText longitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_longitude);
        longitudeInputEt.setText(longitude);
        longitudeInput = longitudeInputEt;

        longitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        longitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText radiusInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_radius);
        radiusInputEt.setText(radius);
        radiusInput = radiusInputEt;

        final EditText actionInputEt = (EditText) dialog.getWindow().findViewById(R.id.add_location_et_action);
        actionInputEt.setText(action);
        actionInput = actionInputEt;

        actionInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showActionPickerDialog();

            }
        });
        actionInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showActionPickerDialog();

            }
        });


        tvSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                titles.add(titleInputEt.getText().toString().replaceAll("<>", "_"));
                descriptions.add(descriptionInputEt.getText().toString().replaceAll("<>", "_"));
                latitudes.add(latitudeInput.getText().toString().replaceAll("<>", "_"));
                longitudes.add(longitudeInput.getText().toString().replaceAll("<>", "_"));

                if(radiusInputEt.getText().toString().equals("")){
                    // An empty radius in the prefilled dialog is stored as "75", as in the other
                    // dialogs.
                    radiuses.add("75");
                }else{
                    radiuses.add(radiusInputEt.getText().toString());
                }

                if(actionInputEt.getText().toString().equals("")){
                    actions.add("Vibrate");
                }else{
                    actions.add(actionInputEt.getText().toString());
                }


                enabledStates.add("Enabled");


                saveLocations();

                addLocationView();
                WatchDogService.startWatchDogService(getApplicationContext());



                showInterstitial();


                dialog.dismiss();

            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                firstDialogOpen = true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                firstDialogOpen = false;
            }
        });


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();

    }

    /**
     * Edit form for the selected location. Save overwrites that index in six lists and keeps its
     * enabled state. It then saves, refreshes the row's title and description and marks the row as
     * waiting.
     */
    void showEditLocationDialog(){
        final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.edit_location);
        dialog.setCancelable(false);

        TextView tvCancelButton = (TextView) dialog.getWindow().findViewById(R.id.edit_location_tv_cancel_button);
        final TextView tvSaveButton = (TextView) dialog.getWindow().findViewById(R.id.edit_location_tv_save_button);

        tvCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();
            }
        });

        final EditText titleInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_title);
        editTitleInput = titleInputEt;
        titleInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.length() != 0){
                    tvSaveButton.setEnabled(true);
                }else{
                    tvSaveButton.setEnabled(false);
                }
            }
        });
        final EditText descriptionInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_description);
        editDescriptionInput = descriptionInputEt;
        final EditText latitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_latitude);
        editLatitudeInput = latitudeInputEt;
        editLatitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        editLatitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText longitudeInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_longitude);
        editLongitudeInput = longitudeInputEt;
        editLongitudeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showCoordinateMenuDialog(0, view.getContext());

            }
        });
        editLongitudeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showCoordinateMenuDialog(0, view.getContext());

            }
        });

        final EditText radiusInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_radius);
        editRadiusInput = radiusInputEt;
        radiusInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showRadiusHelpDialog();

            }
        });
        radiusInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showRadiusHelpDialog();

            }
        });

        final EditText actionInputEt = (EditText) dialog.getWindow().findViewById(R.id.edit_location_et_action);
        editActionInput = actionInputEt;
        actionInputEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showActionPickerDialog();

            }
        });
        actionInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(b) showActionPickerDialog();

            }
        });

        tvSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same '<>' replacement as the add forms, and the same defaults of '75' and
                // 'Vibrate' for an empty radius and action.
                titles.set(selectedIndex, titleInputEt.getText().toString().replaceAll("<>", "_"));
                descriptions.set(selectedIndex, descriptionInputEt.getText().toString().replaceAll("<>", "_"));
                latitudes.set(selectedIndex, editLatitudeInput.getText().toString().replaceAll("<>", "_"));
                longitudes.set(selectedIndex, editLongitudeInput.getText().toString().replaceAll("<>", "_"));

                if(radiusInputEt.getText().toString().equals("")){
                    radiuses.set(selectedIndex, "75");
                }else{
                    radiuses.set(selectedIndex, radiusInputEt.getText().toString());
                }

                if(actionInputEt.getText().toString().equals("")){
                    actions.set(selectedIndex, "Vibrate");
                }else{
                    actions.set(selectedIndex, actionInputEt.getText().toString());
                }


                saveLocations();
                // Only the title and description of the row change, so the row is refreshed in
                // place rather than rebuilt.
                refreshLocationView();
                setStatusWaiting();

                // After an edit the watchdog service is started directly with startService, not
                // through startWatchDogService().
                Intent intent = new Intent(MainActivity.this, WatchDogService.class);
                startService(intent);


                showInterstitial();

                dialog.dismiss();

            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                editDialogOpen = true;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                editDialogOpen = false;
            }
        });

        // The fields are filled after the listeners are attached, so the title watcher runs and
        // Save reflects whether the stored title is empty.
        titleInputEt.setText(titles.get(selectedIndex));
        descriptionInputEt.setText(descriptions.get(selectedIndex));
        editLatitudeInput.setText(latitudes.get(selectedIndex));
        editLongitudeInput.setText(longitudes.get(selectedIndex));
        radiusInputEt.setText(radiuses.get(selectedIndex));
        actionInputEt.setText(actions.get(selectedIndex));


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * Lists the actions a location can apply. Each label's first line is bold italic and the rest
     * is 12 dp text: for 'Vibrate\n(Only ...)' the bold span covers 0 to 7 and the small span
     * starts at 8, just past the newline. The chosen label goes to the add-style form if it is
     * open, otherwise to the edit form.
     */
    private void showActionPickerDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.alert_action_types_dialog);
        dialog.setCancelable(false);

        TextView tvVibrateType = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_vibrate);
        SpannableStringBuilder vibrateBuilder = new SpannableStringBuilder("Vibrate\n(Only Applicable for Calls and Messages)");
        vibrateBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Vibrate".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vibrateBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Vibrate\n".length(), "Vibrate\n(Only Applicable for Calls and Messages)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvVibrateType.setText(vibrateBuilder);

        TextView tvSilentType = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_silent);
        SpannableStringBuilder silenceBuilder = new SpannableStringBuilder("Silent\n(Only Applicable for Calls and Messages)");
        silenceBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Silent".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        silenceBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Silent\n".length(), "Silent\n(Only Applicable for Calls and Messages)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvSilentType.setText(silenceBuilder);

        TextView tvTotalSilenceType = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_total_silence);
        SpannableStringBuilder totalSilenceBuilder = new SpannableStringBuilder("Total Silence (DND)\n(Applicable for Everything)");
        totalSilenceBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Total Silence (DND)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalSilenceBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Total Silence (DND)\n".length(), "Total Silence (DND)\n(Applicable for Everything)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTotalSilenceType.setText(totalSilenceBuilder);

        TextView tvSilentExceptAlarmsType = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_silent_except_alarms);
        SpannableStringBuilder silentExceptAlarmsBuilder = new SpannableStringBuilder("Silent (Except Alarms)\n(Applicable for Everything except Alarms)");
        silentExceptAlarmsBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Silent (Except Alarms)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        silentExceptAlarmsBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Silent (Except Alarms)\n".length(), "Silent (Except Alarms)\n(Applicable for Everything except Alarms)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSilentExceptAlarmsType.setText(silentExceptAlarmsBuilder);

        TextView tvSilentExceptPriorityType = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_silent_except_priority);
        SpannableStringBuilder silentExceptPriorityBuilder = new SpannableStringBuilder("Silent (Except Priority)\n(Applicable for Everything except the Apps you listed in the device's DND priority list)");
        silentExceptPriorityBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Silent (Except Priority)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        silentExceptPriorityBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Silent (Except Priority)\n".length(), "Silent (Except Priority)\n(Applicable for Everything except the Apps you listed in the device's DND priority list)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSilentExceptPriorityType.setText(silentExceptPriorityBuilder);

        TextView tvNormal = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_normal);
        SpannableStringBuilder normalBuilder = new SpannableStringBuilder("Normal\n(Applicable for Everything)");
        normalBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Normal".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        normalBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Normal\n".length(), "Normal\n(Applicable for Everything)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNormal.setText(normalBuilder);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.alert_actions_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        tvVibrateType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The string written must match the action names that normalizeActionType() and
                // isDndAction() compare against.
                if(firstDialogOpen){
                    actionInput.setText("Vibrate");
                }else if(editDialogOpen){
                    editActionInput.setText("Vibrate");
                }

                dialog.dismiss();

            }
        });

        tvSilentType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(firstDialogOpen){
                    actionInput.setText("Silent");
                }else if(editDialogOpen){
                    editActionInput.setText("Silent");
                }

                dialog.dismiss();

            }
        });

        tvTotalSilenceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The three Do Not Disturb actions need notification policy access. Without it,
                // isDndPolicyGranted() opens the access dialog, nothing is written and this picker
                // stays open.
                if(isDndPolicyGranted()){

                    if(firstDialogOpen){
                        actionInput.setText("Total Silence (DND)");
                    }else if(editDialogOpen){
                        editActionInput.setText("Total Silence (DND)");
                    }

                    dialog.dismiss();

                }

            }
        });

        tvSilentExceptAlarmsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isDndPolicyGranted()){

                    if(firstDialogOpen){
                        actionInput.setText("Silent (Except Alarms)");
                    }else if(editDialogOpen){
                        editActionInput.setText("Silent (Except Alarms)");
                    }

                    dialog.dismiss();

                }

            }
        });

        tvSilentExceptPriorityType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isDndPolicyGranted()){

                    if(firstDialogOpen){
                        actionInput.setText("Silent (Except Priority)");
                    }else if(editDialogOpen){
                        editActionInput.setText("Silent (Except Priority)");
                    }

                    dialog.dismiss();

                }

            }
        });

        tvNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(firstDialogOpen){
                    actionInput.setText("Normal");
                }else if(editDialogOpen){
                    editActionInput.setText("Normal");
                }

                dialog.dismiss();

            }
        });

        // Below Android 6 the three Do Not Disturb actions are hidden, since the access they need
        // exists only from API 23.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

            tvTotalSilenceType.setVisibility(View.GONE);
            tvSilentExceptAlarmsType.setVisibility(View.GONE);
            tvSilentExceptPriorityType.setVisibility(View.GONE);

        }

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }


    /**
     * Returns whether notification policy access is granted. When it is not, the request dialog is
     * posted to the UI thread, so this can be called from the preference listener.
     * isNotificationPolicyAccessGranted needs API 23, which the caller checks.
     */
    boolean checkNotificationPolicyAccess(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(!notificationManager.isNotificationPolicyAccessGranted()){

            if(instance != null){
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationPolicyRequestDialog();
                    }
                });
            }

            return false;

        }else{

            return true;

        }


    }

    /**
     * Like checkNotificationPolicyAccess(), but shows the reusable startup dialog directly, so it
     * must run on the UI thread.
     */
    boolean requireNotificationPolicyAccess(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(!notificationManager.isNotificationPolicyAccessGranted()){

            showStartupPolicyDialog();

            return false;

        }else{

            return true;

        }


    }

    /**
     * Posts the import-specific access dialog to the UI thread because the link import calls this
     * from a worker thread. It returns false until access is granted.
     */
    boolean ensureNotificationPolicyForImport(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(!notificationManager.isNotificationPolicyAccessGranted()){

            if(instance != null){
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showImportPolicyDialog();
                    }
                });
            }

            return false;

        }else{

            return true;

        }
    }

    /**
     * Below Android 6 there is no policy access to ask for, and true is returned. From Android 6
     * the call goes through instance, so instance must be non-null.
     */
    boolean isDndPolicyGranted(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            return MainActivity.instance.requireNotificationPolicyAccess();

        }else{

            return true;
        }
    }

    /**
     * Permit opens the system's notification policy access screen, or the alternative dialog on
     * devices matched by the build check below. Any exception while starting the screen is
     * swallowed, and the dialog still closes.
     */
    void showNotificationPolicyRequestDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.notification_policy_request_dialog);
        dialog.setCancelable(false);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        TextView tvOk = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_tv_permit);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    if(isLgG4Device()){

                        showLgFixDialog();

                        dialog.dismiss();
                        return;

                    }

                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
                catch(Exception e){

                }

                dialog.dismiss();

            }
        });

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * Reuses one dialog because onResume can call this on every resume while access is missing;
     * building a new one each time would stack copies on screen.
     */
    void showStartupPolicyDialog(){

        if(notificationPolicyDialog != null){
            notificationPolicyDialog.show();
            return; // Return if the dialog already created..
        }


        notificationPolicyDialog = new Dialog(this, R.style.Custom_Dialog);
        notificationPolicyDialog.setContentView(R.layout.notification_policy_request_dialog_for_startup);
        notificationPolicyDialog.setCancelable(false);


        TextView tvOk = (TextView) notificationPolicyDialog.getWindow().findViewById(R.id.notification_polity_dialog_tv_permit);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    if(isLgG4Device()){

                        showLgFixDialog();

                        notificationPolicyDialog.dismiss();
                        return;

                    }

                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
                catch(Exception e){

                }

                notificationPolicyDialog.dismiss();

            }
        });

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) notificationPolicyDialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        notificationPolicyDialog.show();
    }

    /**
     * Alternative to the system access screen: Permit starts the notification listener service
     * named in the intent, and a failure to start it is ignored.
     */
    void showLgFixDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.notification_policy_request_lg_fix_dialog);
        dialog.setCancelable(false);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_lg_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });


        TextView tvOk = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_lg_tv_permit);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    Intent intent = new Intent(MainActivity.this, LgNotificationListenerService.class);
                    startService(intent);
                }
                catch(Exception e){

                }

                dialog.dismiss();

            }
        });

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }


    /**
     * Same flow as the request dialog, using the layout meant for imports.
     */
    void showImportPolicyDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.notification_policy_request_for_import_dialog);
        dialog.setCancelable(false);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        TextView tvOk = (TextView) dialog.getWindow().findViewById(R.id.notification_polity_dialog_tv_permit);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    if(isLgG4Device()){

                        showLgFixDialog();

                        dialog.dismiss();
                        return;

                    }

                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
                catch(Exception e){

                }

                dialog.dismiss();

            }
        });

        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * Returns true when the build fields contain either of two fixed spellings of a manufacturer
     * name together with either of two spellings of a model name. String.contains is
     * case-sensitive, which is why upper and lower case spellings are both listed. The checks are
     * tried in order, and the first match returns.
     */
    boolean isLgG4Device(){
        if((Build.MANUFACTURER.contains("LG") || Build.MANUFACTURER.contains("lg") || Build.MANUFACTURER.equals("Lg")) && (Build.MODEL.contains("G4") || Build.MODEL.contains("g4"))) return true;
        if((Build.MANUFACTURER.contains("LG") || Build.MANUFACTURER.contains("lg") || Build.MANUFACTURER.contains("Lg")) && (Build.MODEL.contains("G4") || Build.MODEL.contains("g4"))) return true;
        if((Build.BRAND.contains("LG") || Build.BRAND.contains("lg") || Build.MANUFACTURER.equals("Lg")) && (Build.MODEL.contains("G4") || Build.MODEL.contains("g4"))) return true;
        if((Build.BRAND.contains("LG") || Build.BRAND.contains("lg") || Build.BRAND.equals("Lg")) && (Build.DEVICE.contains("G4") || Build.DEVICE.contains("g4"))) return true;
        if((Build.PRODUCT.contains("LG") || Build.PRODUCT.contains("lg") || Build.PRODUCT.equals("Lg")) && (Build.PRODUCT.contains("G4") || Build.PRODUCT.contains("g4"))) return true;
        return false;
    }


    /**
     * Writes every stored location to one share file and opens a chooser for it. It reads the
     * strings last saved in preferences, not the in-memory lists, so an edit whose save is still
     * running may not be included. No stored titles means no file, only a toast.
     */
    void shareAllLocations(){
        showToast("Please Wait..");

        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);


                String titleStr = settings.getString(titleKey, "");
                String descriptionStr = settings.getString(descriptionKey, "");
                String latitudeStr = settings.getString(latitudeKey, "");
                String longitudeStr = settings.getString(longitudeKey, "");
                String radiusStr = settings.getString(radiusKey, "");
                String alertTypeStr = settings.getString(alertTypeKey, "");
                String enabledStatusStr = settings.getString(enabledStatusKey, "");


                if(titleStr.length() == 0){
                    MainActivity.showToast("No locations found!\nCreate one or more locations firstly..");
                    return;
                }


                String locationFileContent = "";

                // The seven stored strings are joined with '<<>>'. One location titled Home gives
                // 'Home<><<>>...', and splitting on '<<>>' finds the first match just after
                // 'Home<>'. The chunk therefore keeps its own '<>', and importLocationsFromFile()
                // can split it again.
                locationFileContent = locationFileContent + titleStr + "<<>>";
                locationFileContent = locationFileContent + descriptionStr + "<<>>";
                locationFileContent = locationFileContent + latitudeStr + "<<>>";
                locationFileContent = locationFileContent + longitudeStr + "<<>>";
                locationFileContent = locationFileContent + radiusStr + "<<>>";
                locationFileContent = locationFileContent + alertTypeStr + "<<>>";
                locationFileContent = locationFileContent + enabledStatusStr;


                // From API 19 the public Documents folder is used, before that the storage root.
                // If the folder still does not exist after mkdirs(), the app's cache directory is
                // used instead.
                if(Build.VERSION.SDK_INT >= 19) {
                    tmpDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + tmpFolderName);
                }else{
                    tmpDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tmpFolderName);
                }

                if(!tmpDirectory.exists()){
                    tmpDirectory.mkdirs();
                    if(!tmpDirectory.exists()){

                        tmpDirectory = getCacheDir(); // If the external storage is not accessible..

                    }
                }


                // The file name is fixed, so each share overwrites the previous all-locations
                // file.
                File shareFile = new File(tmpDirectory.getAbsolutePath() + "/GSilencer-All-Locations" + locationFileExtension);

                Log.e("MainActivity: ", "shareFile: " + shareFile.getAbsolutePath());

                // The provider classes learn which file to serve from these static fields, so they
                // must be set before the content URI is handed to another app.
                FileShareProvider.directory = tmpDirectory;
                FileShareProvider.fileName = "GSilencer-All-Locations" + locationFileExtension;


                try{
                    FileOutputStream fos = new FileOutputStream(shareFile);

                    // getBytes() uses the platform default charset, the same one the importer
                    // decodes with.
                    byte[] data = locationFileContent.getBytes();

                    fos.write(data, 0, data.length);

                    fos.flush();
                    fos.close();


                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "GPS Silencer - All Locations");
                    intent.putExtra(Intent.EXTRA_TEXT, "Please tap on the attachment and open with GPS Silencer App.\n\nNot yet installed the 'GPS Silencer' App ?\nHere is the Play Store link\nhttps://play.google.com/store/apps/details?id=com.gallenex.gsilencer");
                    // The URI names the provider authority and the file name just published to
                    // FileShareProvider.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.gallenex.gsilencer.provider/" + FileShareProvider.fileName));

                    showToast("Starting Share Choices.");

                    startActivity(Intent.createChooser(intent, "Share Locations As File"));

                }catch(Exception e){
                    Log.e("MainActivity: ", "Error #3269");
                    showToast("Error occurred while trying to share locations..!");
                    e.printStackTrace();
                }



            }
        }).start();
    }


    /**
     * Prepares a support email carrying the log buffer as a file and, when locations exist, the
     * all-locations file as well. With locations it sends both attachments through
     * ACTION_SEND_MULTIPLE; without them it sends only the log file through ACTION_SEND. The body
     * lists the current settings fields and device details.
     */
    void emailDeveloperWithLogs(){
        showToast("Please Wait..");

        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);

                String titleStr = settings.getString(titleKey, "");
                String descriptionStr = settings.getString(descriptionKey, "");
                String latitudeStr = settings.getString(latitudeKey, "");
                String longitudeStr = settings.getString(longitudeKey, "");
                String radiusStr = settings.getString(radiusKey, "");
                String alertTypeStr = settings.getString(alertTypeKey, "");
                String enabledStatusStr = settings.getString(enabledStatusKey, "");

                boolean locationsExists = false;

                if(titleStr.length() != 0){
                    locationsExists = true;
                }


                if(locationsExists){

                    String locationFileContent = "";

                    locationFileContent = locationFileContent + titleStr + "<<>>";
                    locationFileContent = locationFileContent + descriptionStr + "<<>>";
                    locationFileContent = locationFileContent + latitudeStr + "<<>>";
                    locationFileContent = locationFileContent + longitudeStr + "<<>>";
                    locationFileContent = locationFileContent + radiusStr + "<<>>";
                    locationFileContent = locationFileContent + alertTypeStr + "<<>>";
                    locationFileContent = locationFileContent + enabledStatusStr;


                    if(Build.VERSION.SDK_INT >= 19) {
                        tmpDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + tmpFolderName);
                    }else{
                        tmpDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tmpFolderName);
                    }

                    if(!tmpDirectory.exists()){
                        tmpDirectory.mkdirs();
                        if(!tmpDirectory.exists()){

                            tmpDirectory = getCacheDir(); // If the external storage is not accessible..

                        }
                    }


                    File shareFile = new File(tmpDirectory.getAbsolutePath() + "/GSilencer-All-Locations" + locationFileExtension);
                    Log.e("MainActivity: ", "shareAllLocations-File: " + shareFile.getAbsolutePath());

                    // Fixed name as well, so each request overwrites the previous log file.
                    File shareLogFile = new File(tmpDirectory.getAbsolutePath() + "/GSilencer-Logs" + logFileExtension);
                    Log.e("MainActivity: ", "shareLog-File: " + shareLogFile.getAbsolutePath());


                    FileShareProvider.directory = tmpDirectory;
                    FileShareProviderLogs.directory = tmpDirectory;

                    FileShareProvider.fileName = "GSilencer-All-Locations" + locationFileExtension;
                    FileShareProviderLogs.fileName = "GSilencer-Logs" + logFileExtension;


                    try{
                        FileOutputStream fos = new FileOutputStream(shareFile);

                        byte[] data = locationFileContent.getBytes();
                        // Write Locations File
                        fos.write(data, 0, data.length);

                        fos.flush();
                        fos.close();

                        FileOutputStream lfos = new FileOutputStream(shareLogFile);

                        // The log text comes from LogsActivity.logBuffer as it stands at this
                        // moment.
                        data = LogsActivity.logBuffer.toString().getBytes();
                        // Write Logs File
                        lfos.write(data, 0, data.length);

                        lfos.flush();
                        lfos.close();


                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Developer - GPS Silencer");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});

                        // Two content URIs with different authorities, one for each provider
                        // class.
                        ArrayList<Uri> uris = new ArrayList<>();
                        uris.add(Uri.parse("content://com.gallenex.gsilencer.provider/" + FileShareProvider.fileName));
                        uris.add(Uri.parse("content://com.gallenex.gsilencer.provider.logs/" + FileShareProviderLogs.fileName));

                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


                        intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append("Please write your message here...\n\n\n\n\n\n\n\n\n\n").append("- - - Locations - - -\n").append(locationsExists?"Locations attached as file.":"The user did not add any Locations yet.").append("\n\n\n").append("- - - GSilencer Settings - - -\n").append("mRemindEnableGps = ").append(remindEnableGps).append("\n").append("mEnableStrictAccuracy = ").append(enableStrictAccuracy).append("\n").append("mEnableInstantResponse = ").append(enableInstantResponse).append("\n").append("mEnableIStayVeryNear = ").append(enableIStayVeryNear).append("\n").append("mEnablePreventFaultyActivation = ").append(enablePreventFaultyActivation).append("\n").append("mEnablePreventFaultyDeactivation = ").append(enablePreventFaultyDeactivation).append("\n").append("mEnablePreventCpuSleep = ").append(enablePreventCpuSleep).append("\n").append("mRevertToPreviousMode = ").append(revertToPreviousMode).append("\n").append("mEnableWalkingMode = ").append(enableWalkingMode).append("\n").append("mEnableTravellMode = ").append(enableTravelMode).append("\n").append("mDeactivateDndForWalkTravelModes = ").append(deactivateDndForWalkTravelModes).append("\n").append("mEnableNotifications = ").append(enableNotifications).append("\n").append("mEnableToastNotifications = ").append(enableToastNotifications).append("\n").append("mPersistNotifications = ").append(persistNotifications).append("\n").append("mPersistNotificationsNormal = ").append(persistNotificationsNormal).append("\n").append("\n\n").append("- - - Device Configuration - - -\n").append("App Version: ").append(getAppVersionCode()).append("\n").append("Android Version: ").append(Build.VERSION.RELEASE).append("\n").append("SDK Version: ").append(Build.VERSION.SDK_INT).append("\n").append("Screen Density factor: ").append(GeoUtils.density).append("\n").append("Screen DPI: ").append(getResources().getDisplayMetrics().densityDpi).append("\n").append("Screen Width: ").append(getResources().getDisplayMetrics().widthPixels).append("\n").append("Screen Height: ").append(getResources().getDisplayMetrics().heightPixels).append("\n").append("BRAND: ").append(Build.BRAND).append("\n").append("CPU_ABI: ").append(Build.CPU_ABI).append("\n").append("DEVICE: ").append(Build.DEVICE).append("\n").append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n").append("MODEL: ").append(Build.MODEL).append("\n\n\n").append("Please don't remove the following attachments.").toString());


                        showToast("Please Wait..");
                        startActivity(Intent.createChooser(intent, "Email Developer - GPS Silencer"));

                    }catch(Exception e){
                        Log.e("MainActivity: ", "Error #3269");
                        showToast("Error occurred while trying to share locations..!");
                        e.printStackTrace();
                    }

                }else{

                    if(Build.VERSION.SDK_INT >= 19) {
                        tmpDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + tmpFolderName);
                    }else{
                        tmpDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tmpFolderName);
                    }

                    if(!tmpDirectory.exists()){
                        tmpDirectory.mkdirs();
                        if(!tmpDirectory.exists()){

                            tmpDirectory = getCacheDir(); // If the external storage is not accessible..

                        }
                    }


                    File shareLogFile = new File(tmpDirectory.getAbsolutePath() + "/GSilencer-Logs" + logFileExtension);
                    Log.e("MainActivity: ", "shareLog-File: " + shareLogFile.getAbsolutePath());

                    FileShareProviderLogs.directory = tmpDirectory;
                    FileShareProviderLogs.fileName = "GSilencer-Logs" + logFileExtension;


                    try{
                        FileOutputStream lfos = new FileOutputStream(shareLogFile);

                        byte[] data = LogsActivity.logBuffer.toString().getBytes();
                        // Write Logs File
                        lfos.write(data, 0, data.length);

                        lfos.flush();
                        lfos.close();


                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Developer - GPS Silencer");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.gallenex.gsilencer.provider.logs/" + FileShareProviderLogs.fileName));


                        intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append("Please write your message here...\n\n\n\n\n\n\n\n\n\n").append("- - - Locations - - -\n").append(locationsExists?"Locations attached as file.":"The user did not add any Locations yet.").append("\n\n\n").append("- - - GSilencer Settings - - -\n").append("mRemindEnableGps = ").append(remindEnableGps).append("\n").append("mEnableStrictAccuracy = ").append(enableStrictAccuracy).append("\n").append("mEnableInstantResponse = ").append(enableInstantResponse).append("\n").append("mEnableIStayVeryNear = ").append(enableIStayVeryNear).append("\n").append("mEnablePreventFaultyActivation = ").append(enablePreventFaultyActivation).append("\n").append("mEnablePreventFaultyDeactivation = ").append(enablePreventFaultyDeactivation).append("\n").append("mEnablePreventCpuSleep = ").append(enablePreventCpuSleep).append("\n").append("mRevertToPreviousMode = ").append(revertToPreviousMode).append("\n").append("mEnableWalkingMode = ").append(enableWalkingMode).append("\n").append("mEnableTravellMode = ").append(enableTravelMode).append("\n").append("mDeactivateDndForWalkTravelModes = ").append(deactivateDndForWalkTravelModes).append("\n").append("mEnableNotifications = ").append(enableNotifications).append("\n").append("mEnableToastNotifications = ").append(enableToastNotifications).append("\n").append("mPersistNotifications = ").append(persistNotifications).append("\n").append("mPersistNotificationsNormal = ").append(persistNotificationsNormal).append("\n").append("\n\n").append("- - - Device Configuration - - -\n").append("App Version: ").append(getAppVersionCode()).append("\n").append("Android Version: ").append(Build.VERSION.RELEASE).append("\n").append("SDK Version: ").append(Build.VERSION.SDK_INT).append("\n").append("Screen Density factor: ").append(GeoUtils.density).append("\n").append("Screen DPI: ").append(getResources().getDisplayMetrics().densityDpi).append("\n").append("Screen Width: ").append(getResources().getDisplayMetrics().widthPixels).append("\n").append("Screen Height: ").append(getResources().getDisplayMetrics().heightPixels).append("\n").append("BRAND: ").append(Build.BRAND).append("\n").append("CPU_ABI: ").append(Build.CPU_ABI).append("\n").append("DEVICE: ").append(Build.DEVICE).append("\n").append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n").append("MODEL: ").append(Build.MODEL).append("\n\n\n").append("Please don't remove the following attachment.").toString());


                        showToast("Please Wait..");
                        startActivity(Intent.createChooser(intent, "Email Developer - GPS Silencer"));

                    }catch(Exception e){
                        Log.e("MainActivity: ", "Error #3269");
                        showToast("Error occurred while trying to share locations..!");
                        e.printStackTrace();
                    }

                }

            }
        }).start();
    }

    /**
     * Reads the version code from the package manager on each call and caches it in
     * appVersionCode. On a failed lookup, the last cached value, or -1, is returned.
     */
    int getAppVersionCode(){

        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionCode;
    }




    /**
     * Shares the selected location as a file in the same seven-section format as the all-locations
     * file. Each section holds one value without a trailing '<>', e.g.
     * 'Home<<>>desc<<>>12.5<<>>...'. The importer splits 'Home' into one title, so exactly one
     * location is added. The file name is built from the title.
     */
    void shareSingleLocationFile(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read on the worker thread straight from the lists at selectedIndex, unlike the
                // all-locations share, which reads preferences.
                String titleStr     = titles.get(selectedIndex)             + "<<>>";
                String descriptionStr = descriptions.get(selectedIndex)     + "<<>>";
                String latitudeStr = latitudes.get(selectedIndex)           + "<<>>";
                String longitudeStr = longitudes.get(selectedIndex)         + "<<>>";
                String radiusStr = radiuses.get(selectedIndex)              + "<<>>";
                String alertTypeStr = actions.get(selectedIndex)            + "<<>>";
                String enabledStatusStr = enabledStates.get(selectedIndex);


                String locationFileContent = "";

                locationFileContent = locationFileContent + titleStr;
                locationFileContent = locationFileContent + descriptionStr;
                locationFileContent = locationFileContent + latitudeStr;
                locationFileContent = locationFileContent + longitudeStr;
                locationFileContent = locationFileContent + radiusStr;
                locationFileContent = locationFileContent + alertTypeStr;
                locationFileContent = locationFileContent + enabledStatusStr;


                if(Build.VERSION.SDK_INT >= 19) {
                    tmpDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + tmpFolderName);
                }else{
                    tmpDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tmpFolderName);
                }

                if(!tmpDirectory.exists()){
                    tmpDirectory.mkdirs();
                    if(!tmpDirectory.exists()){

                        tmpDirectory = getCacheDir(); // If the external storage is not accessible..

                        // Falling back to the cache directory keeps sharing possible; the toast
                        // only tells the user that external storage could not be used.
                        showToast("Cannot access the SD card!\n\nGPS Silencer strongly recommends to mount an SD card in this device. It may be required for future service purpose.\n\nThank you");

                    }
                }

                String fileName = "GSilencer-" + titles.get(selectedIndex);

                // A title that matches an earlier share overwrites that earlier file.
                File shareFile = new File(tmpDirectory.getAbsolutePath() + "/" + fileName + locationFileExtension);

                Log.e("MainActivity: ", "shareFile: " + shareFile.getAbsolutePath());

                FileShareProvider.directory = tmpDirectory;
                FileShareProvider.fileName = fileName + locationFileExtension;


                try{
                    FileOutputStream fos = new FileOutputStream(shareFile);

                    byte[] data = locationFileContent.getBytes();

                    fos.write(data, 0, data.length);

                    fos.flush();
                    fos.close();


                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "GPS Silencer - Location");
                    intent.putExtra(Intent.EXTRA_TEXT, "Please tap on the attachment and open with GPS Silencer App.\n\nNot yet installed the 'GPS Silencer' App ?\nHere is the Play Store link\nhttps://play.google.com/store/apps/details?id=com.gallenex.gsilencer");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.gallenex.gsilencer.provider/" + FileShareProvider.fileName));

                    showToast("Starting Share Choices.");


                    startActivity(Intent.createChooser(intent, "Email All Locations"));

                }catch(Exception e){
                    Log.e("MainActivity: ", "Error #3269");
                    showToast("Error occurred while trying to share locations..!");
                    e.printStackTrace();
                }

            }
        }).start();



    }


    /**
     * Shares the selected location as a link whose path is
     * title/description/latitude/longitude/radius/action. Spaces become dots because path segments
     * are separated by '/', and handleIncomingIntent() turns the dots back into spaces: 'My Home'
     * travels as 'My.Home'. The enabled state is not included.
     */
    void shareLocationAsLink(){

        new Thread(new Runnable() {
            @Override
            public void run() {


                String link = "http://links.app.example/";


                String titleStr = titles.get(selectedIndex).replaceAll(" ", ".");
                String descriptionStr = descriptions.get(selectedIndex).replaceAll(" ", ".");
                String latitudeStr = latitudes.get(selectedIndex);
                String longitudeStr = longitudes.get(selectedIndex);
                String radiusStr = radiuses.get(selectedIndex);
                String actionStr = actions.get(selectedIndex).replaceAll(" ", ".");


                link = link + titleStr + "/"
                        + descriptionStr + "/"
                        + latitudeStr + "/"
                        + longitudeStr + "/"
                        + radiusStr + "/"
                        + actionStr;


                try {

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "GPS Silencer Location\n" +
                            "(Tap the following link and open with 'GPS Silencer' App)\n" +
                            link +
                            "\n\nNot yet installed the 'GPS Silencer' App ?\nHere is the Play Store link\n" +
                            "https://play.google.com/store/apps/details?id=com.gallenex.gsilencer");

                    showToast("Starting Share Choices.");

                    startActivity(Intent.createChooser(sendIntent, "Share Location As link"));

                } catch (Exception e) {

                    Log.e("MainActivity: ", "Error #3269");
                    showToast("Error occurred while trying to share locations..!");
                    e.printStackTrace();

                }
            }
        }).start();

    }

    /**
     * Lets the user choose link or file sharing for the selected location; each choice starts its
     * worker and closes the dialog.
     */
    void showShareOptionsDialog(){

        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.location_share_options_dialog);
        dialog.setCancelable(false);


        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.location_share_options_dialog_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();

            }
        });

        TextView tvTextLink = (TextView) dialog.getWindow().findViewById(R.id.location_share_options_dialog_tv_text_link);
        tvTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareLocationAsLink();

                dialog.dismiss();
            }
        });

        TextView tvFileAttachement = (TextView) dialog.getWindow().findViewById(R.id.location_share_options_dialog_tv_file_attachment);
        tvFileAttachement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareSingleLocationFile();

                dialog.dismiss();
            }
        });


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();

    }

    /**
     * Menu of four ways to fill the coordinate fields of the open form: typing them, the place
     * picker, correcting the point on a satellite map, or a direct GPS reading. Each option closes
     * the menu after starting its route.
     */
    private void showCoordinateMenuDialog(final int delay, final Context context){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.geocoord_more_menus_dialog);


        TextView tvManualEntry = (TextView) dialog.getWindow().findViewById(R.id.geocoord_more_menus_tv_manual_entry);
        SpannableStringBuilder manualEntryBuilder = new SpannableStringBuilder("Manual Entry\n(Use this if you know the Latitude and Longitude)");
        manualEntryBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Manual Entry".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        manualEntryBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Manual Entry\n".length(), "Manual Entry\n(Use this if you know the Latitude and Longitude)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvManualEntry.setText(manualEntryBuilder);

        TextView tvPickFromMaps = (TextView) dialog.getWindow().findViewById(R.id.geocoord_more_menus_tv_pickfrom_maps);
        SpannableStringBuilder pickFromMapsBuilder = new SpannableStringBuilder("Maps (Place Picker)\n(Easily search and find a place without satellite view)");
        pickFromMapsBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Maps (Place Picker)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pickFromMapsBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Maps (Place Picker)\n".length(), "Maps (Place Picker)\n(Easily search and find a place without satellite view)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPickFromMaps.setText(pickFromMapsBuilder);

        TextView tvCorrectUsingMaps = (TextView) dialog.getWindow().findViewById(R.id.geocoord_more_menus_tv_correct_using_maps);
        SpannableStringBuilder correctUsingMapsBuilder = new SpannableStringBuilder("Maps (Satellite View)\n(Once set a place using the above 'Place Picker' or 'GPS' use this for accurate correction)");
        correctUsingMapsBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "Maps (Satellite View)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        correctUsingMapsBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "Maps (Satellite View)\n".length(), "Maps (Satellite View)\n(Once set a place using the above 'Place Picker' or 'GPS' use this for accurate correction)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCorrectUsingMaps.setText(correctUsingMapsBuilder);

        TextView tvReadFromGps = (TextView) dialog.getWindow().findViewById(R.id.geocoord_more_menus_tv_readfrom_gps);
        SpannableStringBuilder readFromGpsBuilder = new SpannableStringBuilder("GPS (Reads Directly)\n(Directly read from the GPS satellites. Use this if you are at the target location)");
        readFromGpsBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, "GPS (Reads Directly)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        readFromGpsBuilder.setSpan(new AbsoluteSizeSpan(GeoUtils.toPixels(12)), "GPS (Reads Directly)\n".length(), "GPS (Reads Directly)\n(Directly read from the GPS satellites. Use this if you are at the target location)".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReadFromGps.setText(readFromGpsBuilder);



        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.geocoord_more_menus_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        tvManualEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showManualEntryDialog();

                dialog.dismiss();

            }
        });

        tvPickFromMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showToast("Please wait..\n\nStarting Place Picker.");
                openPlacePicker();

                dialog.dismiss();

            }
        });

        tvCorrectUsingMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showToast("Please wait..\n\nStarting Map Editor.");
                openCorrectWithMaps();

                dialog.dismiss();

            }
        });

        tvReadFromGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showGpsReadDialog();

                dialog.dismiss();

            }
        });



        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    /**
     * Small dialog for typing a latitude and longitude. Use is enabled only when both fields are
     * non-empty, and both must parse as doubles; otherwise a toast appears and the dialog stays
     * open.
     */
    public void showManualEntryDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.geocoord_manual_entry_dialog);
        dialog.setCancelable(false);

        EditText etLatitude = (EditText) dialog.getWindow().findViewById(R.id.geocoord_manual_entry_et_latitude);
        EditText etLongitude = (EditText) dialog.getWindow().findViewById(R.id.geocoord_manual_entry_et_longitude);

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.geocoord_manual_entry_tv_cancel_button);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        final TextView tvUse = (TextView) dialog.getWindow().findViewById(R.id.geocoord_manual_entry_tv_use_button);
        tvUse.setEnabled(false);


        etLatitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    tvUse.setEnabled(false);
                }else{
                    // Each watcher enables Use only if the other field is non-empty too.
                    if(etLongitude.getText().length() != 0) tvUse.setEnabled(true);
                }
            }
        });

        etLongitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    tvUse.setEnabled(false);
                }else{
                    if(etLatitude.getText().length() != 0) tvUse.setEnabled(true);
                }
            }
        });

        tvUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double latitude = 0;
                double longitude = 0;

                try{

                    latitude = Double.parseDouble(etLatitude.getText().toString());
                    longitude = Double.parseDouble(etLongitude.getText().toString());

                }catch(NumberFormatException e){

                    MainActivity.showToast("Error occurred while reading the user entered coordinates.");

                    return;

                }

                // Writes into every form whose coordinate fields have been created, not only the
                // open one, since those fields stay set after their dialog closes.
                if(latitudeInput != null){
                    latitudeInput.setText(String.valueOf(latitude));
                    longitudeInput.setText(String.valueOf(longitude));
                }

                if(editLatitudeInput != null){
                    editLatitudeInput.setText(String.valueOf(latitude));
                    editLongitudeInput.setText(String.valueOf(longitude));
                }

                dialog.dismiss();

            }
        });


        // Set values
        if(firstDialogOpen){
            // Starts from the open form's current values. Filling them triggers the watchers, so
            // Use is enabled when both values were present.
            etLatitude.setText(latitudeInput.getText());
            etLongitude.setText(longitudeInput.getText());
        }else if(editDialogOpen){
            etLatitude.setText(editLatitudeInput.getText());
            etLongitude.setText(editLongitudeInput.getText());
        }



        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }

        dialog.show();

    }

    /**
     * Dialog showing a GPS reading. Read Now starts GpsService, and Use copies the two coordinate
     * fields into the forms. Each watcher enables Use when its own field is non-empty, so one
     * filled field is enough.
     */
    public void showGpsReadDialog(){
        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.geocoord_read_gps_main_dialog);
        dialog.setCancelable(false);

        EditText etLatitude = (EditText) dialog.getWindow().findViewById(R.id.geocoord_read_gps_et_latitude);
        EditText etLongitude = (EditText) dialog.getWindow().findViewById(R.id.geocoord_read_gps_et_longitude);

        gpsLatitudeInput = etLatitude;
        gpsLongitudeInput = etLongitude;


        TextView tvAccuracy = (TextView) dialog.getWindow().findViewById(R.id.geocoord_read_gps_tv_accuracy);
        TextView tvComment = (TextView) dialog.getWindow().findViewById(R.id.geocoord_read_gps_tv_comment);

        gpsAccuracyView = tvAccuracy;
        gpsCommentView = tvComment;


        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.geocoord_read_gps_tv_cancel_button);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        final TextView tvUse = (TextView) dialog.getWindow().findViewById(R.id.geocoord_read_gps_tv_use_button);
        tvUse.setEnabled(false);


        etLatitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    tvUse.setEnabled(false);
                }else{
                    tvUse.setEnabled(true);
                }
            }
        });

        etLongitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    tvUse.setEnabled(false);
                }else{
                    tvUse.setEnabled(true);
                }
            }
        });

        tvUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(latitudeInput != null){
                    latitudeInput.setText(gpsLatitudeInput.getText().toString());
                    longitudeInput.setText(gpsLongitudeInput.getText().toString());
                }

                if(editLatitudeInput != null){
                    editLatitudeInput.setText(gpsLatitudeInput.getText().toString());
                    editLongitudeInput.setText(gpsLongitudeInput.getText().toString());
                }

                dialog.dismiss();

            }
        });

        TextView tvReadNow = (TextView) dialog.getWindow().findViewById(R.id.geocoord_read_gps_tv_readnow);
        tvReadNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showToast("Reading GPS..");

                // Each tap starts GpsService again.
                Intent intent = new Intent(MainActivity.this, GpsService.class);
                startService(intent);

            }
        });


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }

        dialog.show();
    }

    /**
     * Passes the open form's values to CorrectWithGoogleMapsActivity through its static fields,
     * then starts it. An empty title, description or radius leaves the previous value in place,
     * while empty coordinates become 0. A parse error stops the copying at that field, and the
     * activity still starts.
     */
    void openCorrectWithMaps(){
        if(firstDialogOpen){
            if(latitudeInput != null){
                try{

                    if(!titleInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.defaultTitle = titleInput.getText().toString();
                    }

                    if(!descriptionInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.defaultDescription = descriptionInput.getText().toString();
                    }


                    if(!latitudeInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.centerLatitude = Double.parseDouble(latitudeInput.getText().toString());
                    }else{
                        CorrectWithGoogleMapsActivity.centerLatitude = 0;
                    }

                    if(!longitudeInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.centerLongitude = Double.parseDouble(longitudeInput.getText().toString());
                    }else{
                        CorrectWithGoogleMapsActivity.centerLongitude = 0;
                    }

                    if(!radiusInput.getText().toString().equals("")) CorrectWithGoogleMapsActivity.radiusMeters = Integer.parseInt(radiusInput.getText().toString());

                } catch(NumberFormatException e){
                    Log.e("MainActivity: ", "NumberFormatException occurred while reading Maps Data..!");
                }

            }
        }else if(editDialogOpen){
            if(editLatitudeInput != null){
                try{

                    if(!editTitleInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.defaultTitle = editTitleInput.getText().toString();
                    }

                    if(!editDescriptionInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.defaultDescription = editDescriptionInput.getText().toString();
                    }


                    if(!editLatitudeInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.centerLatitude = Double.parseDouble(editLatitudeInput.getText().toString());
                    }else{
                        CorrectWithGoogleMapsActivity.centerLatitude = 0;
                    }

                    if(!editLongitudeInput.getText().toString().equals("")){
                        CorrectWithGoogleMapsActivity.centerLongitude = Double.parseDouble(editLongitudeInput.getText().toString());
                    }else{
                        CorrectWithGoogleMapsActivity.centerLongitude = 0;
                    }

                    if(!editRadiusInput.getText().toString().equals("")) CorrectWithGoogleMapsActivity.radiusMeters = Integer.parseInt(editRadiusInput.getText().toString());

                } catch(NumberFormatException e){
                    Log.e("MainActivity: ", "NumberFormatException occurred while reading Maps Data..!");
                }
            }
        }

        // Started whichever branch ran, even when no form was open and the static fields still
        // hold earlier values.
        startActivity(new Intent(this, CorrectWithGoogleMapsActivity.class));
    }

    /**
     * Opens the place picker, centred on the open form's point when it has one. GeoUtils computes
     * bounds from the field text, reaching 100 m below to 100 m above the point in latitude and
     * likewise in longitude; savedLatitudeInput is the fallback point. A coordinate that does not
     * parse leaves the picker without bounds.
     */
    void openPlacePicker() {

        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        if(latitudeInput != null && firstDialogOpen){

            if(!latitudeInput.getText().toString().equals("")){

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                try{
                    // Insert Some Padding..
                    bounds.include(new LatLng(
                            GeoUtils.subtractMetersFromLatitude(latitudeInput.getText().toString(), 100),
                            GeoUtils.subtractMetersFromLongitude(latitudeInput.getText().toString(), longitudeInput.getText().toString(), 100)
                    ));

                    bounds.include(new LatLng(
                            GeoUtils.addMetersToLatitude(latitudeInput.getText().toString(), 100),
                            GeoUtils.addMetersToLongitude(latitudeInput.getText().toString(), longitudeInput.getText().toString(), 100)
                    ));

                    builder.setLatLngBounds(bounds.a());

                }catch(NumberFormatException e){
                    e.printStackTrace();
                }

            }else if(savedLatitudeInput != null && !savedLatitudeInput.getText().toString().equals("")){

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                try{
                    // Insert Some Padding..
                    bounds.include(new LatLng(
                            GeoUtils.subtractMetersFromLatitude(savedLatitudeInput.getText().toString(), 100),
                            GeoUtils.subtractMetersFromLongitude(savedLatitudeInput.getText().toString(), savedLongitudeInput.getText().toString(), 100)
                    ));

                    bounds.include(new LatLng(
                            GeoUtils.addMetersToLatitude(savedLatitudeInput.getText().toString(), 100),
                            GeoUtils.addMetersToLongitude(savedLatitudeInput.getText().toString(), savedLongitudeInput.getText().toString(), 100)
                    ));

                    builder.setLatLngBounds(bounds.a());

                }catch(NumberFormatException e){
                    e.printStackTrace();
                }

            }

        }

        if(editLatitudeInput != null && editDialogOpen){

            if(!editLatitudeInput.getText().toString().equals("")){

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                try{
                    // Insert Some Padding..
                    bounds.include(new LatLng(
                            GeoUtils.subtractMetersFromLatitude(editLatitudeInput.getText().toString(), 100),
                            GeoUtils.subtractMetersFromLongitude(editLatitudeInput.getText().toString(), editLongitudeInput.getText().toString(), 100)
                    ));

                    bounds.include(new LatLng(
                            GeoUtils.addMetersToLatitude(editLatitudeInput.getText().toString(), 100),
                            GeoUtils.addMetersToLongitude(editLatitudeInput.getText().toString(), editLongitudeInput.getText().toString(), 100)
                    ));

                    builder.setLatLngBounds(bounds.a());

                }catch(NumberFormatException e){
                    e.printStackTrace();
                }

            }else if(savedLatitudeInput != null && !savedLatitudeInput.getText().toString().equals("")){

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                try{
                    // Insert Some Padding..
                    bounds.include(new LatLng(
                            GeoUtils.subtractMetersFromLatitude(savedLatitudeInput.getText().toString(), 100),
                            GeoUtils.subtractMetersFromLongitude(savedLatitudeInput.getText().toString(), savedLongitudeInput.getText().toString(), 100)
                    ));

                    bounds.include(new LatLng(
                            GeoUtils.addMetersToLatitude(savedLatitudeInput.getText().toString(), 100),
                            GeoUtils.addMetersToLongitude(savedLatitudeInput.getText().toString(), savedLongitudeInput.getText().toString(), 100)
                    ));

                    builder.setLatLngBounds(bounds.a());

                }catch(NumberFormatException e){
                    e.printStackTrace();
                }

            }

        }

        // The two catch branches answer the two exception types thrown while building the picker
        // intent, both with the same toast.
        try {
            // Start the Intent by requesting a result, identified by a request code.
            startActivityForResult(builder.build(this), placePickerRequestCode);

        } catch (e ex) {
            ex.printStackTrace();
            showToast("Google Play Services not Available or Outdated..!");
        } catch (d ex) {
            ex.printStackTrace();
            showToast("Google Play Services not Available or Outdated..!");
        }

    }


    /**
     * Handles the two results this activity starts. A picked place writes its two coordinates into
     * the open form; a return from the permission request or from settings schedules the
     * permission check again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        showToast("onActivityResult()");

        if (requestCode == placePickerRequestCode) {
            if (resultCode == RESULT_OK) {
                // The user has selected a place. Extract its coordinates.
                Place place = PlacePicker.getPlace(this, data);

                showToast("Latitude: " + place.a().a + "\nLongitude: " + place.a().b);

                // Written only into a form that is still open.
                if(firstDialogOpen && latitudeInput != null){
                    latitudeInput.setText("" + place.a().a);
                    longitudeInput.setText("" + place.a().b);
                }

                if(editDialogOpen && editLatitudeInput != null){
                    editLatitudeInput.setText("" + place.a().a);
                    editLongitudeInput.setText("" + place.a().b);
                }

            }
        }else if (requestCode == permissionRequestCode){

            checkPermissionsAfter(1500);

        }

    }


    void handleIncomingIntentAsync() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                handleIncomingIntent();

            }
        }).start();



    }



    /**
     * Reads the launch intent once: the intent is copied and the activity's own is cleared, so it
     * is not handled again. Files must come as 'file' or 'content' URIs and end in '.gsl'. A maps
     * link holding 'q=loc:' or a share link opens the prefilled add dialog, and everything else is
     * reported as unsupported.
     */
    void handleIncomingIntent() {
        Intent intent = new Intent(getIntent());
        setIntent(null);

        InputStream input = null;
        FileOutputStream output = null;

        String targetFilePath = null;

        try {

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {


                Uri fileUri = intent.getData();

                String scheme = fileUri.getScheme();

                String fileName = null;

                String originatedLink = fileUri.toString();

                // For a 'file' URI, the name is the last path segment.
                if (scheme.equals("file")) {

                    List<String> pathElements = fileUri.getPathSegments();

                    if (pathElements.size() > 0) {

                        fileName = pathElements.get(pathElements.size() - 1);

                    }

                } else if (scheme.equals("content")) {

                    // For a 'content' URI, the display name is asked from the content resolver. A
                    // missing column leaves the name null, which is rejected below.
                    Cursor cursor = getContentResolver().query(fileUri,
                            new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME},
                            null, null, null);
                    // Assumes the query returned a cursor with a first row; any exception from it
                    // ends in the outer catch.
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);

                    if (column >= 0) {

                        fileName = cursor.getString(column);

                    }

                    cursor.close();

                } else if (originatedLink.contains("maps.google.com")) {

                    Log.e("openAttachment: ", "Copy Point from Location");

                    try {

                        // Parses 'q=loc:LAT,LON(TITLE)'. For '...q=loc:12.5,77.6(Office)',
                        // latitude is the text between 'q=loc:' and the first ',', '12.5';
                        // longitude runs to '(', giving '77.6'; and the title runs to ')', giving
                        // 'Office'. The device manufacturer becomes the description, with radius
                        // 75 and Vibrate.
                        int startPositionOfPrefix = originatedLink.indexOf("q=loc:");
                        int endPositionOfLatitude = originatedLink.indexOf(",");
                        int endPositionOfLongitude = originatedLink.indexOf("(");
                        int endPositionOfTitle = originatedLink.indexOf(")");


                        String latitude = originatedLink.substring(startPositionOfPrefix + 6, endPositionOfLatitude);
                        String longitude = originatedLink.substring(endPositionOfLatitude + 1, endPositionOfLongitude);
                        String title = originatedLink.substring(endPositionOfLongitude + 1, endPositionOfTitle);


                        if(instance != null){
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    showPrefilledLocationDialog(title, Build.MANUFACTURER, latitude, longitude, "75", "Vibrate");

                                }
                            });

                        }




                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("openAttachment: ", "Error while copying #3361");
                        showToast("Error occurred while copying from location... #3362");

                        Log.e("openAttachment: ", "e.getMessage() = " + e.getMessage());
                        Log.e("openAttachment: ", "e.getLocalizedMessage() = " + e.getLocalizedMessage());
                    }

                    return;

                } else if (originatedLink.contains("links.app.example")) {

                    Log.e("openAttachment: ", "Copy Point from GSilencer link..");

                    showToast("Please wait..\nCopying a Point from GSilencer link...");

                    try {

                        // Drops everything before the host, so segment 0 is the host and segments
                        // 1 to 6 are the values.
                        int endPosition = originatedLink.indexOf("links.app.example");

                        originatedLink = originatedLink.substring(endPosition, originatedLink.length());

                        // host/title/description/latitude/longitude/radius/action
                        String[] pools = originatedLink.split("/", -1);

                        // Dots go back to spaces in the text fields, reversing
                        // shareLocationAsLink(); coordinates and radius are taken unchanged. A
                        // link with fewer than seven segments throws here and ends in the catch
                        // below.
                        final String title = pools[1].replaceAll("\\.", " ");
                        final String description = pools[2].replaceAll("\\.", " ");
                        final String latitude = pools[3];
                        final String longitude = pools[4];
                        final String radius = pools[5];
                        final String action = pools[6].replaceAll("\\.", " ");


                        // From Android 6, a Do Not Disturb action needs policy access first;
                        // without it the user is asked to grant access and retry. Older versions
                        // cannot use those actions, so normalizeActionType() replaces them.
                        if (Build.VERSION.SDK_INT >= 23) { // To support Android 6 and above: DND

                            if (isDndAction(action)) {

                                if (ensureNotificationPolicyForImport()) {

                                    // Dialogs must be built on the UI thread, and the
                                    // active-location check is made there, at the moment the
                                    // dialog would appear.
                                    instance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (MainService.hasActiveLocationsStatic()) {

                                                showActiveLocationWarning();

                                            } else {

                                                showPrefilledLocationDialog(title, description, latitude, longitude, radius, action);

                                            }

                                        }
                                    });

                                } else {
                                    showToast("Please retry once you have given the permission.");
                                }

                            } else {

                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (MainService.hasActiveLocationsStatic()) {

                                            showActiveLocationWarning();

                                        } else {

                                            showPrefilledLocationDialog(title, description, latitude, longitude, radius, action);

                                        }

                                    }
                                });

                            }

                        } else {

                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (MainService.hasActiveLocationsStatic()) {

                                        showActiveLocationWarning();

                                    } else {

                                        // normalizeActionType() applies here only because this
                                        // branch runs below Android 6.
                                        showPrefilledLocationDialog(title, description, latitude, longitude, radius, normalizeActionType(action));

                                    }

                                }
                            });

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("openAttachment: ", "Error while copying #3422");
                        showToast("Error occurred while copying from location... #3424");

                        Log.e("openAttachment: ", "e.getMessage() = " + e.getMessage());
                        Log.e("openAttachment: ", "e.getLocalizedMessage() = " + e.getLocalizedMessage());
                    }

                    return;

                } else {

                    showToast("Request not supported! #2");
                    Log.e("openAttachment: ", "Request not supported! #2");
                    return;
                }

                // Reached only from the file and content branches; every other branch has already
                // returned.
                if (fileName == null) {
                    showToast("Request not supported! #3");
                    Log.e("openAttachment: ", "Request not supported! #3");
                    return;
                }

                // The extension is taken from the last dot: 'my.trip.gsl' gives '.gsl'.
                int fileExtensionIndex = fileName.lastIndexOf(".");

                if (fileExtensionIndex == -1) {
                    showToast("File not supported! #1");
                    Log.e("openAttachment: ", "File not supported! #1");
                    return;
                } else {

                    String ext = fileName.substring(fileExtensionIndex);

                    // The check is case-sensitive: 'trip.gsl' passes, while 'trip.GSL' and
                    // 'trip.txt' are refused.
                    if (!ext.equals(".gsl")) {

                        showToast("File not supported!\n\nOnly files with '*.gsl' is handled by GPS-Silencer");

                        Log.e("openAttachment: ", "File not supported! #2");

                        return;

                    }
                }

                // Keep only the last path element so the copy stays inside the cache directory
                targetFilePath = getCacheDir().getAbsolutePath() + "/" + new File(fileName).getName();

                Log.e("openAttachment: ", "fullPath: " + targetFilePath);

                // Copies in 4 KB chunks; read() returns -1 at the end, which ends the loop.
                input = getContentResolver().openInputStream(fileUri);
                output = new FileOutputStream(targetFilePath);

                byte[] buffer = new byte[4 * 1024];
                int read;

                while ((read = input.read(buffer)) > 0) {

                    output.write(buffer, 0, read);

                }

                output.close();
                input.close();

                // Published only after the copy is complete; the confirmation dialog's Import
                // button uses this path.
                importFilePath = targetFilePath;

                if ("import_attachment".equals("import_attachment")) {

                    Log.e("important: ", "import");

                    // The import itself waits for the user's confirmation in
                    // showConfirmImportDialog().
                    if (instance != null) {
                        instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainService.hasActiveLocationsStatic()) {

                                    showActiveLocationWarning();

                                } else {

                                    showConfirmImportDialog();

                                }

                            }
                        });

                    }

                    return;
                }


            }

        } catch (Exception e) {

            // On any failure both streams are closed and the partial copy is deleted, so no
            // half-written file is left for an import.
            Log.e("openAttachment: ", "Error #1");

            if (input != null) {
                try {
                    input.close();
                } catch (Exception ee) {
                    Log.e("openAttachment: ", "Error #2");
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception ee) {
                    Log.e("openAttachment: ", "Error #3");
                }
            }

            if (targetFilePath != null) {

                new File(targetFilePath).delete(); // Force Deletion

            }

        }
    }

    /**
     * Maps an action for devices below Android 6. The three Do Not Disturb actions become
     * 'Silent'; Vibrate, Normal and Silent stay as they are; any unknown text becomes 'Vibrate'.
     * For example, 'Silent (Except Alarms)' gives 'Silent' and 'Loud' gives 'Vibrate'.
     */
    String normalizeActionType(String action) {

        if (action.equals("Vibrate")) return "Vibrate";

        if (action.equals("Normal")) return "Normal";

        if (action.equals("Silent")) return "Silent";

        if (action.equals("Total Silence (DND)")) return "Silent";

        if (action.equals("Silent (Except Alarms)")) return "Silent";

        if (action.equals("Silent (Except Priority)")) return "Silent";

        return "Vibrate";
    }

    /**
     * True only for the three action names that need notification policy access; the comparison is
     * exact.
     */
    boolean isDndAction(String action) {

        if (action.equals("Total Silence (DND)")) return true;

        if (action.equals("Silent (Except Alarms)")) return true;

        if (action.equals("Silent (Except Priority)")) return true;

        return false;
    }


    /**
     * Confirms importing the file copied by handleIncomingIntent(); Import reads it, and both
     * buttons may show an interstitial.
     */
    void showConfirmImportDialog(){

        Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.confirm_import_locations);
        dialog.setCancelable(false);


        TextView tvImport = (TextView) dialog.getWindow().findViewById(R.id.confirm_import_location_tv_import);
        tvImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                importLocationsFromFile();

                showInterstitial();

                dialog.dismiss();

            }
        });

        TextView tvCancel = (TextView) dialog.getWindow().findViewById(R.id.confirm_import_location_tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();

            }
        });



        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }



    /**
     * Runs on the UI thread from the Import button. It reads the copied file, deletes it, splits
     * it into the seven sections and appends the entries to the current lists, so existing
     * locations are kept and the imported ones follow. Then it saves, rebuilds the rows and starts
     * the watchdog.
     */
    void importLocationsFromFile(){

        showPleaseWaitDialog();

        File file = new File(importFilePath);
        String fileContent = "";


        try {

            FileInputStream fis = new FileInputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            // The bytes are decoded once at the end, so a character split between two reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while((read = fis.read(buffer)) > 0) bytes.write(buffer, 0, read);

            fis.close();
            // ByteArrayOutputStream.toString() and the writers' getBytes() both use the platform
            // default charset, so the text decodes as it was written.
            fileContent = bytes.toString();

            // The copy is deleted once read, so a second import needs the file to be opened again.
            file.delete(); // Delete the tmp file after reading..

        } catch (FileNotFoundException e) {
            Log.e("importFromFileSystem", "FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("importFromFileSystem", "IOException");
            e.printStackTrace();
        }

        // A read failure leaves fileContent empty, which splits into one chunk and takes the error
        // branch.
        String[] chunks = fileContent.split("<<>>");

        // Exactly the first seven sections are read; anything after the seventh is ignored.
        if(chunks.length >= 7){


            // The file holds all seven sections written by the share methods: a file with fewer,
            // or one that could not be read, took the error branch below.
            String titleStr = chunks[0];
            String descriptionStr = chunks[1];
            String latitudeStr = chunks[2];
            String longitudeStr = chunks[3];
            String radiusStr = chunks[4];
            String alertTypeStr = chunks[5];
            String enabledStatusStr = chunks[6];


            // Same split rules as loadLocations(): titles without a limit, the rest with -1, so
            // empty trailing values stay aligned with their titles.
            String[] titlesArr = titleStr.split("<>");
            String[] descriptionsArr = descriptionStr.split("<>", -1);
            String[] latitudesArr = latitudeStr.split("<>", -1);
            String[] longitudesArr = longitudeStr.split("<>", -1);
            String[] radiusesArr = radiusStr.split("<>", -1);
            String[] actionsArr = alertTypeStr.split("<>", -1);
            String[] enabledStateArr = enabledStatusStr.split("<>", -1);



            // Size before the import, used to remove exactly the imported entries if access is
            // refused.
            int importStart = titles.size();
            for(int i=0; i<titlesArr.length; i++){

                titles.add(titlesArr[i]);
                descriptions.add(descriptionsArr[i]);
                latitudes.add(latitudesArr[i]);
                longitudes.add(longitudesArr[i]);
                radiuses.add(radiusesArr[i]);
                actions.add(actionsArr[i]);

                enabledStates.add(enabledStateArr[i]);

            }


            // To support Android 6 and above: DND
            if (Build.VERSION.SDK_INT >= 23) {

                // Scans every action, old and imported, and asks for access at the first Do Not
                // Disturb action found.
                for(int i = 0; i < actions.size(); i++){

                    if(isDndAction(actions.get(i))){

                        // This path returns before saveLocations(). The imported rows are taken
                        // out of the lists again, and none is written to preferences until access
                        // is granted and the import is run again.
                        if(!ensureNotificationPolicyForImport()){
                            // Clearing the subList view removes the imported tail from each
                            // backing list; for example, 3 old plus 2 imported entries are cut
                            // back to the 3 old ones.
                            for(List<String> list : Arrays.asList(titles, descriptions, latitudes, longitudes, radiuses, actions, enabledStates)) list.subList(importStart, list.size()).clear();
                            showToast("Please retry once you have given the permission.");
                            hidePleaseWaitDialog();
                            return;
                        }

                    }

                }


            }


            saveLocations();
            clearLocationViews();
            rebuildLocationViews();

            // hidePleaseWaitDialog() dismisses the dialog and lowers pleaseWaitVisible, so if the
            // show listener runs afterwards, it closes the dialog again rather than leaving it up.
            hidePleaseWaitDialog();

            WatchDogService.startWatchDogService(getApplicationContext());

        }else{
            hidePleaseWaitDialog();
            // Fewer than seven sections: nothing was added to the lists.
            showToast("Error occurred while attempting to open the file '" + importFilePath + "'");
        }



    }


    /**
     * Reads all settings once into the static fields and registers a listener that keeps them
     * current. The null check on settingsActivityPrefs makes repeated calls, such as the one from
     * handleGpsStateChange(), only log.
     */
    public static void initAndReadSettings(final Context context){
        Log.e("MainActivity: ", "initAndReadSettingsActivityData()...");

        Log.e("MainActivity: ", "mSettingsActivityPrefs == " + settingsActivityPrefs);
        Log.e("MainActivity: ", "mSharedPrefListener == " + sharedPrefListener);



        if(settingsActivityPrefs == null){ // init the shared preferences..

            settingsActivityPrefs = PreferenceManager.getDefaultSharedPreferences(context);


            remindEnableGps = settingsActivityPrefs.getBoolean(SettingsActivity.statusKey, true);

            enableStrictAccuracy = settingsActivityPrefs.getBoolean(SettingsActivity.accuracyKey, false);

            enableInstantResponse = settingsActivityPrefs.getBoolean(SettingsActivity.instantResponseKey, false);

            enableIStayVeryNear = settingsActivityPrefs.getBoolean(SettingsActivity.stayVrKey, false);

            enablePreventFaultyActivation = settingsActivityPrefs.getBoolean(SettingsActivity.pfActivationKey, true);

            enablePreventFaultyDeactivation = settingsActivityPrefs.getBoolean(SettingsActivity.pfDeactivationKey, true);

            enablePreventCpuSleep = settingsActivityPrefs.getBoolean(SettingsActivity.wakeLockKey, false);

            revertToPreviousMode = settingsActivityPrefs.getBoolean(SettingsActivity.revertToPreviousKey, false);

            enableWalkingMode = settingsActivityPrefs.getBoolean(SettingsActivity.walkingModeKey, false);

            enableTravelMode = settingsActivityPrefs.getBoolean(SettingsActivity.travelModeKey, false);

            deactivateDndForWalkTravelModes = settingsActivityPrefs.getBoolean(SettingsActivity.clearDndWtKey, true);

            enableNotifications = settingsActivityPrefs.getBoolean(SettingsActivity.enableNotificationsKey, true);

            enableGpsInterruptedNotification = settingsActivityPrefs.getBoolean(SettingsActivity.enableGpsInterruptedNotificationKey, false);

            enableToastNotifications = settingsActivityPrefs.getBoolean(SettingsActivity.enableToastNotificationsKey, true);

            persistNotifications = settingsActivityPrefs.getBoolean(SettingsActivity.persistNotificationsKey, false);

            persistNotificationsNormal = settingsActivityPrefs.getBoolean(SettingsActivity.persistNotificationsNormalKey, false);

            ignore20Kph = settingsActivityPrefs.getBoolean(SettingsActivity.ignore20kphKey, true);

            ignore40Kph = settingsActivityPrefs.getBoolean(SettingsActivity.ignore40kphKey, true);



            sharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Log.e("MainActivity: ", "onSharedPreferenceChanged()...");

                    // Every preference change starts the watchdog first, whatever the key.
                    restartWatchDogForPowerSave(context);

                    // Each key updates its own field with the same default as above; keys not
                    // listed here only cause the watchdog start.
                    if(key.equals(SettingsActivity.statusKey)){

                        remindEnableGps = sharedPreferences.getBoolean(SettingsActivity.statusKey, true);

                    }


                    else if(key.equals(SettingsActivity.accuracyKey)){

                        enableStrictAccuracy = sharedPreferences.getBoolean(SettingsActivity.accuracyKey, false);

                    }

                    else if(key.equals(SettingsActivity.instantResponseKey)){

                        enableInstantResponse = sharedPreferences.getBoolean(SettingsActivity.instantResponseKey, false);

                    }


                    else if(key.equals(SettingsActivity.stayVrKey)){

                        enableIStayVeryNear = sharedPreferences.getBoolean(SettingsActivity.stayVrKey, false);

                    }

                    else if(key.equals(SettingsActivity.pfActivationKey)){

                        enablePreventFaultyActivation = sharedPreferences.getBoolean(SettingsActivity.pfActivationKey, true);

                    }

                    else if(key.equals(SettingsActivity.pfDeactivationKey)){

                        enablePreventFaultyDeactivation = sharedPreferences.getBoolean(SettingsActivity.pfDeactivationKey, true);

                    }

                    else if(key.equals(SettingsActivity.wakeLockKey)){

                        enablePreventCpuSleep = sharedPreferences.getBoolean(SettingsActivity.wakeLockKey, false);

                    }

                    else if(key.equals(SettingsActivity.revertToPreviousKey)){

                        revertToPreviousMode = sharedPreferences.getBoolean(SettingsActivity.revertToPreviousKey, false);

                    }

                    else if(key.equals(SettingsActivity.walkingModeKey)){

                        enableWalkingMode = sharedPreferences.getBoolean(SettingsActivity.walkingModeKey, false);

                        // Enabling walking mode starts the watchdog. Either way, the GPS
                        // interrupted notification is cancelled when no location is valid and
                        // neither walking nor travel mode is enabled.
                        if(enableWalkingMode){
                            startWatchDogService(context); // To start the service
                        }

                        cancelGpsInterruptedNotificationIfIdle(context);

                    }

                    else if(key.equals(SettingsActivity.travelModeKey)){

                        enableTravelMode = sharedPreferences.getBoolean(SettingsActivity.travelModeKey, false);

                        if(enableTravelMode){
                            startWatchDogService(context); // To start the service
                        }

                        cancelGpsInterruptedNotificationIfIdle(context);

                    }

                    else if(key.equals(SettingsActivity.clearDndWtKey)){

                        deactivateDndForWalkTravelModes = sharedPreferences.getBoolean(SettingsActivity.clearDndWtKey, true);

                        // Asks for notification policy access only when a walk or travel mode is
                        // on, clearing Do Not Disturb for those modes is wanted, and an activity
                        // exists to show the dialog. The API 23 check guards the access query.
                        if((enableWalkingMode || enableTravelMode) &&
                                deactivateDndForWalkTravelModes && instance != null){

                            if(Build.VERSION.SDK_INT >= 23){

                                instance.checkNotificationPolicyAccess();

                            }

                        }

                    }

                    else if(key.equals(SettingsActivity.enableNotificationsKey)){

                        enableNotifications = sharedPreferences.getBoolean(SettingsActivity.enableNotificationsKey, true);

                        // Turning notifications off cancels those already shown.
                        if(!enableNotifications){

                            MainService.cancelAllNotifications(context);

                        }

                    }


                    else if(key.equals(SettingsActivity.enableGpsInterruptedNotificationKey)){

                        enableGpsInterruptedNotification = sharedPreferences.getBoolean(SettingsActivity.enableGpsInterruptedNotificationKey, false);

                    }

                    else if(key.equals(SettingsActivity.enableToastNotificationsKey)){

                        enableToastNotifications = sharedPreferences.getBoolean(SettingsActivity.enableToastNotificationsKey, true);

                    }


                    else if(key.equals(SettingsActivity.persistNotificationsKey)){

                        persistNotifications = sharedPreferences.getBoolean(SettingsActivity.persistNotificationsKey, false);

                        // Both persistence keys call the same two methods, so whichever changed
                        // last decides whether notifications are ongoing.
                        if(persistNotifications) MainService.setNotificationsOngoing();
                        else MainService.setNotificationsNoClear();

                    }

                    else if(key.equals(SettingsActivity.persistNotificationsNormalKey)){

                        persistNotificationsNormal = sharedPreferences.getBoolean(SettingsActivity.persistNotificationsNormalKey, false);

                        if(persistNotificationsNormal) MainService.setNotificationsOngoing();
                        else MainService.setNotificationsNoClear();

                    }

                    else if(key.equals(SettingsActivity.ignore20kphKey)){

                        ignore20Kph = sharedPreferences.getBoolean(SettingsActivity.ignore20kphKey, true);

                    }

                    else if(key.equals(SettingsActivity.ignore40kphKey)){

                        ignore40Kph = sharedPreferences.getBoolean(SettingsActivity.ignore40kphKey, true);

                    }

                }
            };

            // Registered once, on the first call, together with the initial read.
            settingsActivityPrefs.registerOnSharedPreferenceChangeListener(sharedPrefListener);



        }


    }

    /**
     * Starts the watchdog after any settings change; the preference listener calls it.
     */
    static void restartWatchDogForPowerSave(Context context) {

        Log.e("MainActivity: ", "startWatchDogForSuperPowerSaveFix()");

        WatchDogService.startWatchDogService(context);

    }

    static void startWatchDogService(Context context){

        WatchDogService.startWatchDogService(context);
    }

    /**
     * Cancels the GPS interrupted notification only when nothing could still need GPS: no valid
     * locations and neither walking nor travel mode.
     */
    static void cancelGpsInterruptedNotificationIfIdle(Context context){

        if(!WatchDogService.areLocationsValid() && !enableTravelMode && !enableWalkingMode) MainService.cancelGpsInterruptedNotification(context);

    }


    /**
     * Shows the shared please-wait dialog, creating it on first use. The show listener closes it
     * at once if hidePleaseWaitDialog() ran before the show completed.
     */
    private void showPleaseWaitDialog(){

        Log.e("MainActivity: ", "showPleaseWaitDialog()");

        pleaseWaitVisible = true;

        if(pleaseWaitDialog != null){

            if(pleaseWaitVisible) pleaseWaitDialog.show();

            return; // Return if the dialog already created..
        }


        pleaseWaitDialog = new Dialog(this, R.style.Custom_Dialog);
        pleaseWaitDialog.setContentView(R.layout.please_wait_dialog);
        pleaseWaitDialog.setCancelable(false);

        pleaseWaitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // If hidePleaseWaitDialog() ran before the show completed, the dialog closes
                // itself as soon as it appears.
                if(!pleaseWaitVisible) pleaseWaitDialog.dismiss();

            }
        });

        if(pleaseWaitVisible) pleaseWaitDialog.show();

    }


    /**
     * Records that the dialog should not be visible before dismissing it, so a show still pending
     * sees the flag in its show listener.
     */
    void hidePleaseWaitDialog(){

        Log.e("MainActivity: ", "hidePleaseWaitDialog()");
        pleaseWaitVisible = false;

        // Dismissing a dialog that is not showing does nothing.
        if(pleaseWaitDialog != null) pleaseWaitDialog.dismiss();

    }


    /**
     * Reacts to a GPS on/off broadcast twice: at once, and again 10000 ms later on the main
     * looper, so a provider state that changes after the broadcast is still picked up.
     */
    public static class GpsOnOffStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.e("MainActivity", "GpsOnOffStatusReceiver.onReceive()");

            handleGpsStateChange(context);

            GeoUtils.postCallback(10000, new GeoUtils.Callback() {
                @Override
                public void onFinished() {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            handleGpsStateChange(context);

                        }
                    });

                }
            });

        }


    }

    /**
     * Network changes run the same check once, without the delayed second pass.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.e("MainActivity", "NetworkChangeReceiver.onReceive()");
            Log.e("MainActivity", "NetworkChangeReceiver.onReceive().intent.action == " + intent.getAction());

            handleGpsStateChange(context);

        }


    }

    /**
     * Runs on a worker thread and always starts the watchdog. When MainService's stored flag shows
     * Do Not Disturb was applied and the GPS provider is off, it loads the settings if needed and
     * restores the interruption filter and ringer mode. It then drops the active-location array
     * and blanks the row status texts on the UI thread.
     */
    static void handleGpsStateChange(final Context context){

        new Thread(new Runnable() {
            @Override
            public void run() {

                WatchDogService.startWatchDogService(context);

                if(MainService.isDndAppliedFlagSet(context)){

                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if(locationManager != null){

                        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

                            // GPS was switched off: restore the phone's modes and clear the active state
                            initAndReadSettings(context);
                            MainService.restoreInterruptionFilterStatic(context);
                            MainService.restoreRingerModeStatic(context);


                            // With the array null, updateActiveStatuses() shows nothing until the
                            // service rebuilds it.
                            MainService.activeLocations = null;
                            if(instance != null){
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        instance.clearStatusTexts();
                                    }
                                });


                            }

                        }

                    }

                }

            }
        }).start();

    }


    /**
     * Callable from any thread, because the work is posted to the UI thread through instance. It
     * does nothing when toasts are disabled in settings or no activity is alive, and it reuses
     * lastToast so messages replace each other.
     */
    public static void showToast(final String message){

        if(!enableToastNotifications) return;

        if(instance != null){

            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(lastToast != null){
                        lastToast.setText(message);
                        lastToast.show();
                    }else{
                        // Created with the application context, so the static lastToast does not
                        // refer to the activity.
                        lastToast = Toast.makeText(instance.getApplicationContext(), message, Toast.LENGTH_LONG);
                        lastToast.show();
                    }
                }
            });
        }


    }



    /**
     * Sends plain text directly, without a chooser.
     */
    public void shareThisApp(){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Forget about silencing your phone at important places. 'GPS Silencer' can take care of it.\n\nInstall Now FREE!\nhttps://short.example/app\n");
        startActivity(sendIntent);

    }

    /**
     * About dialog. Three taps on the title open the logs screen; the tap count is kept in the
     * listener, so it restarts for each dialog, and the logs link opens the same screen at once.
     * The about text is HTML from a string resource.
     */
    void showAboutDialog(){
        Dialog dialog = new Dialog(instance, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.about_dialog);
        dialog.setCancelable(false);

        TextView tvAbout = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_about_textview);
        final TextView tvTitle = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_tv_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {

            int clickCount = 0;

            @Override
            public void onClick(View v) {

                clickCount++;

                // Three taps on the title open the logs
                if(clickCount >= 3){

                    // Resetting the count lets another three taps open the logs again.
                    clickCount = 0;
                    Intent intent = new Intent(MainActivity.this, LogsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }
        });

        TextView tvLogs = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_tv_view_logs);
        tvLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, LogsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        tvAbout.setText(Html.fromHtml(getString(R.string.about_cdata)));

        TextView tvOk = (TextView) dialog.getWindow().findViewById(R.id.about_dialog_tv_ok_button);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInterstitial();

                dialog.dismiss();

            }
        });


        if(GoogleWalletMain.shouldShowAds()){

            final AdView adView = (AdView) dialog.getWindow().findViewById(R.id.adview);
            adView.setAdListener(new AdListener(){

                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");


            AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);

        }



        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Maps each menu item to its action; unknown items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if(id == R.id.action_watch_videos){
            youtubeLinkTvClicked(null);
            return true;
        }

        if(id == R.id.action_remove_ads){
            startActivity(new Intent(this, GoogleWalletMain.class));
            return true;
        }

        if(id == R.id.action_remove_ads){
            startActivity(new Intent(this, GoogleWalletMain.class));
            return true;
        }

        if(id == R.id.action_share_all_locations){

            shareAllLocations();

            return true;
        }

        if(id == R.id.action_share_this_app){
            shareThisApp();
            return true;
        }

        if(id == R.id.action_contact_developer){
            emailDeveloperWithLogs();
            return true;
        }

        if(id == R.id.action_about){
            showAboutDialog();
            return true;
        }




        return super.onOptionsItemSelected(item);
    }





    /******** Google Ads related **********/

    void initAdsAsync(){

        // GoogleWalletMain.canShowAds() is called off the UI thread. Only initAdMob(), which
        // touches views, is posted back, and only while the activity still exists.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if(GoogleWalletMain.canShowAds(MainActivity.this)){

                    if(instance != null) instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            initAdMob();

                        }
                    });

                }

            }
        }).start();


    }

    /**
     * Loads the main layout's banner, which the listener override makes visible, then prepares the
     * first interstitial.
     */
    private void initAdMob(){
        Log.e("Ads: ", "initAdMob()");

        final AdView adView = (AdView) this.findViewById(R.id.adview);
        adView.setAdListener(new AdListener(){

            @Override
            public void a() {
                super.a();
                adView.setVisibility(View.VISIBLE);
            }

        });

        AdRequest.Builder builder = new AdRequest.Builder();


        builder.b("0BA6F0BD18EC417AE14090D90A973731");
        builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
        builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
        builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
        builder.b("55D50533C3EB1363D80FB078B83EE425");

        AdRequest adRequest = builder.a();
        adView.loadAd(adRequest);


        prepareInterstitial();
    }

    private final String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * With 0, the first check in isInterstitialThrottled() compares the current time minus 0, far
     * above 60000, so the first request is never throttled.
     */
    long lastInterstitialTime = 0; // 0 Means no restriction on first show..

    /**
     * Creates and loads a new InterstitialAd unless one exists and passes the check below. The
     * listener override calls this method again, so a new ad is requested from within the ad's own
     * callback.
     */
    private void prepareInterstitial(){
        Log.e("Ads:", "prepareInterstitial()");
        // Needs a live activity as the ad's context.
        if(instance == null) return;

        // interstitialAd is static, so an ad prepared by an earlier activity instance is reused.
        if(interstitialAd != null && interstitialAd.a()){
            Log.e("Ads:", "Interstitial has already prepared...");
            return; // We don't need to prepare interstitial at this time..!
        }

        interstitialAd = new InterstitialAd(instance);
        interstitialAd.setAdUnitId(adUnitId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void c() {
                prepareInterstitial(); // Immediately prepare another one to show in the future...
                super.c();
            }
        });


        AdRequest adRequest = (new AdRequest.Builder())
                .b("0BA6F0BD18EC417AE14090D90A973731")
                .b("EECCCB2FA3276B65C2F82CA769C7673A")
                .b("B3CAB9B3251BF6B52968629C40D1A2FE")
                .b("70114161C9D56DF3B3F488FFCCE95A2A")
                .b("55D50533C3EB1363D80FB078B83EE425")

                .a();

        interstitialAd.loadAd(adRequest);

    }


    /**
     * Every path that gets past the two checks leads to prepareInterstitial(), so the next call
     * has something to show.
     */
    private void showInterstitial(){
        Log.e("Ads: ", "showInterstitial()...");

        // Nothing happens when ads are off; the throttle is not consulted, so its timestamp stays
        // unchanged.
        if(!GoogleWalletMain.shouldShowAds()) {
            Log.e("Ads:", "showAds == false");
            return;
        }

        // A throttled call returns without preparing anything.
        if(isInterstitialThrottled()) return;

        // Whichever branch runs, a live activity prepares another interstitial afterwards.
        if(interstitialAd != null){
            Log.e("Ads:", "showInterstitial().mInterstitial != null");
            if(interstitialAd.a()){
                Log.e("Ads:", "showInterstitial().isLoaded()==true");
                interstitialAd.b();

                MainActivity.showToast("Ads can be removed from menu");
                if(MainActivity.instance != null) MainActivity.instance.prepareInterstitial();
            }else{
                Log.e("Ads:", "showInterstitial().isLoaded()==false");
                if(MainActivity.instance != null) MainActivity.instance.prepareInterstitial();
            }
        }else{
            Log.e("Ads:", "showInterstitial().mInterstitial == null");
            if(MainActivity.instance != null) MainActivity.instance.prepareInterstitial();
        }

    }

    /**
     * Returns false and records the current time as the last show when at least 60000 ms have
     * passed; otherwise returns true. The time is recorded even if no ad ends up shown. With the
     * last show at 100000 ms, a call at 130000 is throttled, and one at 160000 passes and records
     * 160000.
     */
    boolean isInterstitialThrottled() {
        Log.e("Ads:", "showInterstitialControlled()");

        if(System.currentTimeMillis() - lastInterstitialTime >= 60000){ // 60 Seconds required..
            lastInterstitialTime = System.currentTimeMillis();
            return false;
        }else{
            return true;
        }
    }

}
