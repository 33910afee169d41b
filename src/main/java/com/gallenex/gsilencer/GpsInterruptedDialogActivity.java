/*
 * Shows a dialog-styled screen when the service finds GPS turned off. Only its OK button or Back
 * closes it, and each of those finishes it and clears the static instance. GpsService reads that
 * instance to see the dialog is already up, and then records lastTimeMillis instead of launching
 * another copy. A banner ad is loaded after GoogleWalletMain.canShowAds is checked on a worker
 * thread; the banner is then set up on the UI thread and made visible only through its listener.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GpsInterruptedDialogActivity extends Activity {

    /**
     * Set in onCreate and cleared on every close path, so a non-null value means the dialog is
     * live.
     */
    public static GpsInterruptedDialogActivity instance;
    /**
     * Written by GpsService when it would have launched this dialog but one was already open.
     */
    public static long lastTimeMillis;
    public static boolean dialogVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("GpsDialogActivity: ", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_interrupted_dialog_activity);
        // Touches outside the dialog window do not close it; only OK or Back do.
        setFinishOnTouchOutside(false);

        instance = this;

        TextView okButtonView = (TextView) findViewById(R.id.gps_interrupted_dialog_tv_ok_button);
        okButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                instance = null;
            }
        });
        loadAdView();
    }

    @Override
    public void onDestroy() {
        Log.e("GpsDialogActivity: ","onDestroy()");
        instance = null;
        // Stops the banner's loading and refresh work, which would otherwise outlive the dialog.
        ((AdView) findViewById(R.id.adview)).destroy();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that it also clears instance; returning true keeps the default
        // handling from running.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            instance = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void loadAdView() {
        // The ad check runs on a worker thread, and the views are touched only after switching
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(GoogleWalletMain.canShowAds(GpsInterruptedDialogActivity.this)) {
                    // If the dialog closed while the check ran, instance is null and no ad is
                    // loaded.
                    if(instance != null) {
                        GpsInterruptedDialogActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AdView adView = (AdView) findViewById(R.id.adview);
                                adView.setAdListener(new AdListener() {
                                    @Override
                                    public void a() {
                                        super.a();
                                        // The ad view stays hidden until this listener callback
                                        // fires, so an empty slot is never shown.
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
                        });
                    }
                }
            }
        }).start();
    }
}
