/*
 * Screen that offers two ways to remove ads: watching a rewarded video, or opening
 * GoogleWalletMain. Setup follows a fixed order: onCreate starts a worker that checks
 * GoogleWalletMain.canShowAds, then the UI thread loads a banner and only after that creates and
 * loads the rewarded ad, so rewardedAd stays null when ads are not allowed. The activity is its
 * own RewardedVideoAdListener. A failed load is retried after 5 s, a close without a reward loads
 * another video, and onRewarded calls GoogleWalletMain.backdateInstallTime and shows a thanks
 * dialog whose OK button finishes the screen. The back key and taps on the root view share one
 * two-step exit guard.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RemoveAdsActivity extends Activity implements RewardedVideoAdListener
{

    /**
     * Static handle used by delayed callbacks and showToast; it is null after onDestroy, so they
     * stop touching the screen.
     */
    public static RemoveAdsActivity instance;

    /**
     * When true, the next back press or root tap only warns and disarms; when false (for 2000
     * after a warning), the next one finishes. Both paths share this flag, so a root tap followed
     * by a back press within that window also exits.
     */
    boolean backPressArmed = true;
    /**
     * onResume runs each time the screen comes back; this flag keeps the click listeners from
     * being set up more than once.
     */
    boolean listenersAttached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e("RemoveAdsActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        instance = this;
        initAds();
    }


    @Override
    public void onResume()
    {
        Log.e("RemoveAdsActivity", "onResume()");
        setupListeners();
        super.onResume();
    }

    @Override
    public void onStop()
    {
        Log.e("RemoveAdsActivity", "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.e("RemoveAdsActivity", "onDestroy()");
        instance = null;
        // The rewarded ad would otherwise keep this activity as its listener.
        if (rewardedAd != null) rewardedAd.setRewardedVideoAdListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            if (backPressArmed)
            {
                Toast.makeText(this, "Press again to Exit", Toast.LENGTH_SHORT).show();
                // The guard is re-armed by the callback GeoUtils runs after the 2000 delay (the
                // same call gets 5000 for the 5-second retry below). The callback goes through
                // instance, so a destroyed screen is left alone.
                GeoUtils.postCallback(2000, new GeoUtils.Callback() {
                    @Override
                    public void onFinished() {
                        if (instance!=null) {
                            instance.backPressArmed = true;
                        }
                    }
                });
                backPressArmed = false;
                return true;
            }
            else
            {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    void setupListeners()
    {
        if (listenersAttached)
        {
            return;
        }
        listenersAttached = true;

        final LinearLayout llRoot = (LinearLayout) findViewById(R.id.activity_remove_ads_travel_ll_root);
        llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same two-step guard as the back key, with its own message.
                if (backPressArmed)
                {
                    Toast.makeText(RemoveAdsActivity.this, "Tap again to Exit", Toast.LENGTH_SHORT).show();
                    GeoUtils.postCallback(2000, new GeoUtils.Callback() {
                        @Override
                        public void onFinished() {
                            if (instance!=null)
                            {
                                instance.backPressArmed = true;
                            }
                        }
                    });
                    backPressArmed = false;
                }
                else
                {
                    finish();
                }
            }
        });


        // Watch Video
        final TextView tvVideo = (TextView) findViewById(R.id.activity_remove_ads_tv_watch_video);
        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                 showRewardedVideo();
                showToast("Starting Video..");
            }
        });


        // Remove Ads
        final TextView tvRemoveAds = (TextView) findViewById(R.id.activity_remove_ads_tv_remove_ads);
        tvRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GoogleWalletMain; this screen stays underneath it.
                Intent intent = new Intent(RemoveAdsActivity.this, GoogleWalletMain.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Public with a single View parameter, the form a layout's android:onClick needs; no code in
     * this class calls it.
     */
    public void moreSettingsButtonClicked(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }



    void initAds()
    {
        // canShowAds is checked on a worker thread. Everything after it, the banner and then the
        // rewarded ad, runs on the UI thread and only if a screen is still alive, so
        // initRewardedAds is reached only through this path.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // if can load ads
                if (GoogleWalletMain.canShowAds(RemoveAdsActivity.this))
                {
                    // after callback
                    if (instance!=null)
                    {
                        instance.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Load Bannner Ad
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


                                // Initialize Rewarded Ad
                                initRewardedAds();
                            }
                        });
                    }
                }
            }
        }).start();
    }




    static public boolean rewardedVideoReady;
    public static boolean videoRequested;
    /**
     * Does nothing when MainActivity.enableToastNotifications is false or when no screen is alive.
     */
    public static void showToast(final String msg)
    {
        if (!MainActivity.enableToastNotifications)
        {
            return;
        }

        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // One static Toast is reused, so a new message replaces the text of the one on
                    // screen instead of queueing behind it. It is built from the application
                    // context.
                    if (toast != null) {
                        toast.setText(msg);
                        toast.show();
                    } else {
                        toast = Toast.makeText(instance.getApplicationContext(), msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }
    }

    static Toast toast;

    /**
     * Set by onRewarded; d() reads it to decide whether to load another video. It starts false for
     * each activity instance.
     */
    boolean rewarded = false;

    void showThanksDialog()
    {
        // The dialog cannot be cancelled, so back does not close it; OK both dismisses it and
        // finishes the activity. A banner is added inside only if GoogleWalletMain.shouldShowAds
        // is true at this point, which is after onRewarded has called backdateInstallTime.
        final Dialog dialog = new Dialog(RemoveAdsActivity.this, R.style.Custom_Dialog);
        dialog.setContentView(R.layout.thanks_rewarded_video_dialog);
        dialog.setCancelable(false);

        final TextView tvOk = (TextView)dialog.getWindow().findViewById(R.id.thanks_rewarded_video_dialog_tv_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                RemoveAdsActivity.this.finish(); // finish current activity to take effect
            }
        });



        if (GoogleWalletMain.shouldShowAds())
        {
            // Load Bannner Ad
            final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)
                    dialog.getWindow().findViewById(R.id.adview); // dialog view
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void a() {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }
            });
            com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
            builder.b("0BA6F0BD18EC417AE14090D90A973731");
            builder.b("EECCCB2FA3276B65C2F82CA769C7673A");
            builder.b("B3CAB9B3251BF6B52968629C40D1A2FE");
            builder.b("70114161C9D56DF3B3F488FFCCE95A2A");
            builder.b("55D50533C3EB1363D80FB078B83EE425");
            final com.google.android.gms.ads.AdRequest adRequest = builder.a();
            adView.loadAd(adRequest);
        }

        dialog.show();
    }



    /// REWARDED ADS

    private RewardedVideoAd rewardedAd;


    /**
     * Undoes what c() sets: the progress bar is hidden and the watch button enabled again, while a
     * screen is alive.
     */
    @Override
    public void a()
    {
        Log.e("MainActivity: ", "onRewardedVideoAdLoaded()");
        showToast("Video Ready..");

        if (instance!=null)
        {
            ProgressBar pb = (ProgressBar) findViewById(R.id.activity_remove_ads_pb_watch_video);
            pb.setVisibility(View.GONE);

            TextView tvWatchVideo = (TextView) findViewById(R.id.activity_remove_ads_tv_watch_video);
            tvWatchVideo.setEnabled(true);
        }
    }

    @Override
    public void b() {
        Log.e("MainActivity: ", "onRewardedVideoAdOpened()");
    }

    /**
     * Shows the progress bar and disables the watch button until a() reverses it.
     */
    @Override
    public void c() {
        Log.e("MainActivity: ", "onRewardedVideoStarted()");
        ProgressBar pb = (ProgressBar) findViewById(R.id.activity_remove_ads_pb_watch_video);
        pb.setVisibility(View.VISIBLE);

        TextView tvWatchVideo = (TextView) findViewById(R.id.activity_remove_ads_tv_watch_video);
        tvWatchVideo.setEnabled(false);
    }

    @Override
    public void d() {
        Log.e("MainActivity: ", "onRewardedVideoAdClosed()");

        // Another video is loaded only when no reward was recorded; after a reward nothing reloads
        // here, and the thanks dialog ends the screen.
        if (rewarded==false)
        {
            showToast("Not Rewarded..!\nPlease wait.. Loading Video Of Next Chance..");
            loadRewardedVideo();
        }
    }

    // Called when the user is given a reward for
    // watching a video.
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
        Log.e("MainActivity: ", "onRewarded() - "+

                String.format("Item: %s Amount: %d", reward.a(),
                        reward.b()));
        // rewarded is set before backdateInstallTime and the dialog, so a later d() does not load
        // another video.
        rewarded = true;
        showToast("Rewarded..!");
        GoogleWalletMain.backdateInstallTime(this);
        showThanksDialog();
    }

    @Override
    public void e() {
        Log.e("MainActivity: ", "onRewardedVideoAdLeftApplication()");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.e("MainActivity: ", "onRewardedVideoAdFailedToLoad() Error: #"+errorCode);
        // Each failure schedules exactly one retry. A retry that also fails comes back here, which
        // gives a 5-second loop that stops once instance is null. errorCode is only logged.
        scheduleRetryLoad();
    }

    void scheduleRetryLoad()
    {
        // retry after 5 sec
        GeoUtils.postCallback(5000, new GeoUtils.Callback() {
            @Override
            public void onFinished() {
                if (instance!=null)
                {
                    instance.loadRewardedVideo();
                }
            }
        });
    }


    private void initRewardedAds()
    {
        try
        {
            // MobileAds.initialize runs before the ad object is taken from MobileAds.a(this), and
            // the listener is set to this activity before the first load; onDestroy removes it. An
            // exception is only printed, and if it happens before the assignment, rewardedAd stays
            // null.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            rewardedAd = MobileAds.a(this);
            rewardedAd.setRewardedVideoAdListener(this);
            loadRewardedVideo();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    private void loadRewardedVideo()
    {
        Log.e("MainActivity: ", "loadRewardedVideoAd()");

        try
        {
            // The request is rebuilt on each call: the first load, each retry, and each reload
            // after an unrewarded close.
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                          .b("EECCCB2FA3276B65C2F82CA769C7673A")
                          .b("B3CAB9B3251BF6B52968629C40D1A2FE")
                          .b("70114161C9D56DF3B3F488FFCCE95A2A")
                          .b("55D50533C3EB1363D80FB078B83EE425")
                          .a();
            rewardedAd.loadAd("ca-app-pub-0000000000000000/2222222222",
                            adRequest);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showRewardedVideo()
    {
        try
        {
            // b() is called only when rewardedAd.a() is true; otherwise the user sees an error
            // toast. If rewardedAd was never created, this line throws and the catch only prints
            // the trace, so no toast appears.
            if (rewardedAd.a())
            {
                rewardedAd.b();
            }
            else
            {
                showToast("Error! Video not loaded.\n(Some problems with ISP)");
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }



}
