/*
 * Keeps a process-wide text log and shows it in an editable view with a live substring filter,
 * plus banner and interstitial ads. appendLog can be called from any thread, even while no screen
 * exists: it first adds a timestamped line to the static logBuffer, and only when a screen is
 * alive and the line passes the filter does it post that line to the main thread for the view.
 * onCreate seeds the view from logBuffer, so the history survives the screen closing. Ads load
 * only after GoogleWalletMain.canShowAds returns true on a worker thread; the banner setup then
 * prepares the static interstitial that the back key shows.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class LogsActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; the static code (appendLog, showInterstitial,
     * prepareInterstitial, the ad thread) checks it to tell whether a screen is alive.
     */
    public static LogsActivity instance;

    static boolean adsEnabled = true;

    /**
     * The whole log, kept at about 1 MiB by appendLog. It is static, so it outlives each screen,
     * and it is created on the first append.
     */
    public static StringBuilder logBuffer;
    public static EditText logsEditText;
    public static EditText filterEditText;
    /**
     * The Editable the view actually displays; runnables posted by appendLog append to it. It is
     * null whenever no screen is showing.
     */
    public static Editable logsEditable;
    /**
     * Copy of the view taken when a filter starts and put back when the filter is emptied; null
     * while no filter is active.
     */
    public static Editable savedLogsEditable;
    /**
     * Current filter text; empty means every new line reaches the view. appendLog reads it from
     * any thread.
     */
    static String filterText = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("LogsActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        instance = this;
        setupFilter();
        loadAdsInBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The interstitial is shown before finish(). showInterstitial returns at once when
            // GoogleWalletMain.shouldShowAds() is false.
            showInterstitial();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy()
    {
        Log.e("LogsActivity", "onDestroy()");
        instance = null;
        // Only the displayed text is emptied; logBuffer keeps the history for the next onCreate.
        // logsEditable is then nulled, so runnables still queued by appendLog find it null and
        // skip.
        logsEditable.clear();
        logsEditable = null;
        logsEditText = null;
        super.onDestroy();
    }

    void setupFilter()
    {
        logsEditText = (EditText) findViewById(R.id.activity_logs_et_logs);
        // If nothing has been logged yet, logBuffer is null and the view starts empty.
        logsEditText.setText(logBuffer);
        // The view's own Editable is taken after setText because that is the object whose edits
        // appear on screen; appends to any other copy would not show.
        logsEditable=logsEditText.getText();

        EditText filterEditText = (EditText) findViewById(R.id.activity_logs_et_filter);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // This runs after each edit. A non-empty filter takes the snapshot only once and
                // clears the view each time; old lines are not re-scanned, so only lines appended
                // later that contain the filter appear. Example: typing "w" then "wi" clears the
                // view twice, but the snapshot comes from the "w" step.
                filterText = s.toString();
                if (!filterText.equals(""))
                {
                    if (savedLogsEditable==null)
                    {
                        savedLogsEditable = Editable.Factory.getInstance().newEditable(logsEditable);
                    }
                    logsEditable.clear();
                }
                else
                {
                    // Emptying the filter puts back the snapshot from when filtering began,
                    // replacing whatever filtered lines were shown meanwhile.
                    if (savedLogsEditable!=null)
                    {
                        logsEditable = Editable.Factory.getInstance().newEditable(savedLogsEditable);
                        // setText copies into the view's buffer, so logsEditable is read again to
                        // point at what is displayed.
                        logsEditText.setText(logsEditable);
                        logsEditable = logsEditText.getText();
                        savedLogsEditable = null;
                    }
                }
            }

        });
    }

    /**
     * synchronized on the class, so concurrent callers never interleave edits to logBuffer. The
     * whole body sits in try, so a failure (a null tag or msg, for example) is printed and never
     * reaches the caller.
     */
    public static synchronized void appendLog(CharSequence tag, CharSequence msg)
    {
    	try
    	{
    		if (logBuffer == null)
    		{
    			logBuffer = new StringBuilder("");
    		}
    		
			// Colons are stripped from tag and message only, not from the timestamp; e.g. tag
			// "Wifi" and msg "state: on" end the line with " : Wifi : state on".
			final String line = formatTimestamp(System.currentTimeMillis()) 
	    				  + " : "
	    				  + tag.toString().replaceAll(":", "")
	    				  + " : "
	    				  + msg.toString().replaceAll(":", "")
	    				  + "\n";

			// Once the buffer holds more than 1048576 chars, the text before the first newline at
			// or after index line.length()+1 is dropped. At least as many chars leave as the new
			// line adds; for a 60-char line the search starts at 61. A failure is only logged, and
			// the line is still appended.
			if (logBuffer.length()>1024*1024)
			{
				try
				{
					int newLinePosition = logBuffer.indexOf("\n", line.length()+1);
					logBuffer.delete(0, newLinePosition);
				}
				catch(Exception e)
				{
					Log.e("LogsActivity","Exception in e #149");
				}
			}
			logBuffer.append(line);


            // logBuffer has already taken the line, so the filter only decides what the live view
            // gets. Matching uses the raw tag and msg, colons included.
            if (!filterText.equals(""))
            {
                // if filter enabled and doesnt match
                if (!tag.toString().contains(filterText) && !msg.toString().contains(filterText))
                {
                    return;
                }
            }


            if (instance != null && logsEditable!=null)
            {
                // appendLog may run on any thread, so the view edit is posted to the main looper.
                // instance and logsEditable are checked when the post is made, and logsEditable is
                // checked again when the runnable runs, since the screen may have closed by then.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	if (logsEditable != null) logsEditable.append(line);
                    }
                });
            }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
 
    static String formatTimestamp(long millis) {
        // HH is the 24-hour hour, so 14:05:09 prints as 14:05:09.
        return formatTime(millis, "dd/MM/yyyy HH:mm:ss");
    }
 
    static String formatTime(long millis, String format) {
        return DateFormat.format(format, millis).toString();
    }




    /////// ADS




    void loadAdsInBackground()
    {
        // start new thread
        new Thread(new Runnable()
        {
            // canShowAds runs on this worker thread. The banner is then set up on the UI thread
            // through instance, and skipped if the screen has closed by then.
            @Override
            public void run()
            {
                // if can load ads
                if (GoogleWalletMain.canShowAds(LogsActivity.this))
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
     * The a() override on the listener is the only place here that makes the banner visible. The
     * request comes from builder.a() after the five b(...) calls, and the interstitial is prepared
     * once the banner load has started.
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

        // prepare interstitials
        prepareInterstitial();
    }

    /**
     * Static, so it outlives screen instances and the static showInterstitial can reach it; it is
     * built with the activity that created it.
     */
    private static com.google.android.gms.ads.InterstitialAd interstitialAd;

    private void prepareInterstitial()
    {
        Log.e("Ads:", "prepareInterstitial()");

        // With no live screen there is no activity to build the ad with, so nothing is created.
        if (instance==null)
        {
            return;
        }

        // An existing ad whose a() returns true is kept instead of being replaced.
        if (interstitialAd !=null && interstitialAd.a())
        {
            Log.e("Ads:", "Interstitial has already prepared...");
            return;
        }

        interstitialAd = new com.google.android.gms.ads.InterstitialAd(instance);
        // set the ad unit ID
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // A new object and listener each time; the c() override calls prepareInterstitial again,
        // so each c() callback starts another load.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void c() {
                prepareInterstitial();
                super.c();
            }
        });
        // now load the Ad
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .b("0BA6F0BD18EC417AE14090D90A973731")
                .b("EECCCB2FA3276B65C2F82CA769C7673A")
                .b("B3CAB9B3251BF6B52968629C40D1A2FE")
                .b("70114161C9D56DF3B3F488FFCCE95A2A")
                .b("55D50533C3EB1363D80FB078B83EE425")
                .a();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Static so onKeyDown can call it. When the ad's a() is true, b() is called and a replacement
     * is prepared; otherwise a fresh ad is prepared and nothing is shown. If initBannerAd never
     * ran, interstitialAd is null and this does nothing.
     */
    private static void showInterstitial()
    {
        Log.e("Ads: ", "showInterstitial()...");

        if (!GoogleWalletMain.shouldShowAds())
        {
            Log.e("Ads:", "showAds == false");
            return;
        }

        if (interstitialAd !=null)
        {
            Log.e("Ads:", "showInterstitial().mInterstitial != null");
            if (interstitialAd.a())
            {
                Log.e("Ads:", "showInterstitial().isLoaded()==true");
                interstitialAd.b();
                // prepare next now
                if (instance!=null)
                {
                    instance.prepareInterstitial();
                }
            }
            else
            {
                Log.e("Ads:", "showInterstitial().isLoaded()==false");

                if (instance!=null)
                {
                    instance.prepareInterstitial();
                }
            }
        }
    }

}
