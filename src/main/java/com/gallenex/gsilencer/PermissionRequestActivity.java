/*
 * Explains why permissions are needed and, on the grant-now tap, either asks for six location,
 * network, wake-lock and notification-policy permissions or sends the user to this app's system
 * settings page. A stored boolean decides whether this is the first in-app request; after that,
 * the system's rationale answer for fine location chooses between asking again and opening
 * settings. The permission callback and the return from settings both finish the screen when they
 * carry the shared requestCode. A banner ad loads from a worker thread once
 * GoogleWalletMain.canShowAds allows it.
 */
package com.gallenex.gsilencer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class PermissionRequestActivity extends Activity {

    /**
     * Set in onCreate and cleared by onDestroy, by the back key and by both result callbacks, so
     * the ad thread stops posting once the screen is finishing.
     */
    public static PermissionRequestActivity instance;

    private static com.google.android.gms.ads.InterstitialAd interstitialAd;

    /**
     * The stored flag defaults to true, so the first tap after install makes the in-app request.
     * MainActivity's permission dialog reads and clears the same flag.
     */
    static String prefsName = "i.s.p.n";
    static String prefsKey = "i.s.p.key.ki";
    /**
     * One code is used for the permission request and for the settings intent, so both result
     * callbacks recognise 4799.
     */
    final int requestCode = 4799;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("PrActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_warning_marshmallo);
        // Touches outside the window do not close it; only the back key or a result callback
        // finishes the screen.
        this.setFinishOnTouchOutside(false);
        instance = this;

        final TextView tvGrantNow = (TextView) findViewById(R.id.permission_dialog_tv_grantnow);
        tvGrantNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The stored flag picks the path. True means no in-app request has been made yet;
                // false means one was made, and the rationale check then tells whether the system
                // will still show its dialog.
                try {
                    // if the prompt was not shown before
                    if (isPermissionPromptNeeded()) {
                        // only call it once
                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.WAKE_LOCK,
                                Manifest.permission.ACCESS_NOTIFICATION_POLICY}, requestCode);

                        // The flag is cleared right after the call, so later taps go to the
                        // rationale branch. requestPermissions returns before the user answers, so
                        // the flag is cleared even if the dialog is dismissed.
                        disablePermissionPrompt();
                    } else {
                        // disabled before
                        if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // This would happen if the user denied the
                            // request previously, but didn't check the "Don't ask again" checkbox.
                            // show the dialog
                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.WAKE_LOCK,
                                    Manifest.permission.ACCESS_NOTIFICATION_POLICY}, requestCode);

                        } else {
                            // open app info
                            // we have to send user to app-into manually because calling ActivityCompat.requestPermissions() again does nothing, not even dialog
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI aims the settings screen at this app, and
                            // startActivityForResult brings the user back to onActivityResult with
                            // requestCode.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, requestCode);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        initAdsInBackground();
    }



    @Override
    public void onDestroy()
    {
        Log.e("PrActivity", "onDestroy()");
        instance = null;
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without any request; instance is cleared at once so a pending ad check
        // posts nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            instance = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }






    boolean isPermissionPromptNeeded()
    {
        return getSharedPreferences(prefsName,MODE_PRIVATE).getBoolean(prefsKey, true);
    }


    void disablePermissionPrompt()
    {
        // Writes false on a new thread with apply, so the click does not wait on storage. Nothing
        // here ever sets the flag back to true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // save in shared pref for later use
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(prefsKey, false); // to disable, always false
                e.apply();
            }
        }).start();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.e("PrActivity", "onRequestPermissionsResult()");

        // Only grantResults[0] is read, which is the fine-location result because that permission
        // comes first in the request. Both outcomes only log and then finish; the other five
        // results are ignored.
        if (requestCode == this.requestCode)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // granted, nothing else to do
            } else {
                Log.e("MainActivity", "onRequestPermissionsResult() == Not Granted");
            }

            // instance is cleared now instead of waiting for onDestroy.
            finish();
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e("PrActivity", "onActivityResult()");
        // resultCode is ignored: coming back from the settings page finishes the screen whatever
        // the user changed there.
        if (requestCode==this.requestCode)
        {
            // coming back from giving permissions
            finish();
            instance = null;
        }
    }


    /////// ADS


    void initAdsInBackground()
    {
        // start new thread
        new Thread(new Runnable()
        {
            // canShowAds runs on this worker thread; the banner is set up on the UI thread only
            // while instance is still set.
            @Override
            public void run()
            {
                // if can load ads
                if (GoogleWalletMain.canShowAds(PermissionRequestActivity.this))
                {
                    // after callback
                    if (instance!=null)
                    {
                        instance.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                initBannerAd();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * The a() override on the listener is the only code here that makes the AdView visible. The
     * request is built the same way as in LogsActivity.
     */
    private void initBannerAd()
    {
        Log.e("Ads: ", "initAdMob()");
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)
                findViewById(R.id.adview);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void a() {
                super.a();
                adView.setVisibility(View.VISIBLE);
            }
        });

        com.google.android.gms.ads.AdRequest.Builder builder=new com.google.android.gms.ads.AdRequest.Builder();
        builder.b("0BA6F0BD18EC417AE14090D90A973731");
        builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
        builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
        builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
        builder.b("55D50533C3EB1363D80FB078B83EE425");

        final com.google.android.gms.ads.AdRequest adRequest = builder.a();
        adView.loadAd(adRequest);
        // no interstial here
    }

}
