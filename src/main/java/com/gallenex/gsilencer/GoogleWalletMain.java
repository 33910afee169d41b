/*
 * Decides whether ads may be shown and offers their removal. canShowAds combines three inputs: the
 * adsAllowed flag set elsewhere, the purchase state from BillingStandIn, and the time since an
 * install time that is stored on first use in the "wallet" preferences. It caches its answer in
 * showAds so that shouldShowAds is a cheap read. startRemoveAdsActivityIfRequired runs the same
 * check, throttled by a last-offer time in the same preferences. The activity only ties its buy
 * button to a purchase and shows the outcome.
 */
package com.gallenex.gsilencer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingStandIn;

/**
 * The remove-ads screen, and the gate every screen asks before it shows an ad. Ad removal is
 * bought through the billing stand-in, which ends every purchase unpaid.
 */
public class GoogleWalletMain extends Activity {

    static final String SKU_REMOVE_ADS = "remove_ads";
    /**
     * 86,400,000 ms. AD_FREE_PERIOD and the once-a-day offer throttle are both measured in it.
     */
    static final long ONE_DAY = 24L * 60 * 60 * 1000;
    /** No ads are shown for this long after the install time. */
    static final long AD_FREE_PERIOD = 3 * ONE_DAY;

    /**
     * One private preferences file holds both the install time and the last offer time.
     */
    static final String PREFS_NAME = "wallet";
    static final String KEY_INSTALL_TIME = "install_time";
    static final String KEY_LAST_OFFER_TIME = "last_offer_time";

    /** Set by WatchDogService once a valid place exists (or walk/travel mode is on). */
    static volatile boolean adsAllowed = false;
    /** The last answer of canShowAds. */
    static volatile boolean showAds = false;

    TextView tvStatus;
    BillingStandIn billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("GoogleWalletMain: ", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_wallet_main);
        // Kept in a field so the click handler uses this screen's instance.
        billing = new BillingStandIn(this);
        tvStatus = (TextView) findViewById(R.id.google_wallet_main_tv_status);

        final TextView tvBuy = (TextView) findViewById(R.id.google_wallet_main_tv_buy);
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome arrives later through the listener; onClick does not wait for it.
                billing.purchase(GoogleWalletMain.this, SKU_REMOVE_ADS, new BillingStandIn.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String sku, boolean purchased) {
                        showPurchaseResult(purchased);
                    }
                });
            }
        });
    }

    void showPurchaseResult(boolean purchased) {
        String msg = purchased ? "Ads are removed." : "The purchase did not complete. Ads stay.";
        Log.e("GoogleWalletMain: ", msg);
        tvStatus.setText(msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when adsAllowed, ad removal is not purchased and the ad-free period after the install
     * time is over. Called off the UI thread; the answer is kept for shouldShowAds().
     */
    static boolean canShowAds(Context context) {
        // This static method has no screen instance to reuse, so it creates its own BillingStandIn
        // with the given context.
        boolean purchased = new BillingStandIn(context).isPurchased(SKU_REMOVE_ADS);
        long installTime = getInstallTime(context);
        // E.g. installed two days ago: elapsed is 172,800,000, below the 259,200,000 of
        // AD_FREE_PERIOD, so adFreeOver is false.
        long elapsed = System.currentTimeMillis() - installTime;
        // A clock set before the install time does not count as inside the ad-free period.
        boolean adFreeOver = elapsed >= AD_FREE_PERIOD || elapsed < 0;
        // Written on every call, so shouldShowAds returns the result of the last check, not the
        // current state of the flags.
        showAds = adsAllowed && !purchased && adFreeOver;
        return showAds;
    }

    /** The last answer of canShowAds; false before its first call. */
    static boolean shouldShowAds() {
        return showAds;
    }

    /** Sets the install time so that the ad-free period ends one day from now. */
    static void backdateInstallTime(Context context) {
        // With a three-day AD_FREE_PERIOD this puts the install time two days in the past, so
        // elapsed reaches the period one day from now.
        long installTime = System.currentTimeMillis() + ONE_DAY - AD_FREE_PERIOD;
        // commit writes synchronously, so a canShowAds call right after this sees the new time.
        getPrefs(context).edit().putLong(KEY_INSTALL_TIME, installTime).commit();
    }

    /**
     * Called by WatchDogService off the UI thread. Opens RemoveAdsActivity when ads would show and
     * the offer was not made in the last day.
     */
    static void startRemoveAdsActivityIfRequired(Context context) {
        if (!canShowAds(context)) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        long now = System.currentTimeMillis();
        // A missing value reads as 0, so the first offer always passes. If the clock is set back
        // before the stored time, the difference is negative, and offers stay blocked until one
        // day after that stored time.
        if (now - prefs.getLong(KEY_LAST_OFFER_TIME, 0) < ONE_DAY) {
            return;
        }
        // Stored before the activity starts, so a second call within the same day returns early.
        prefs.edit().putLong(KEY_LAST_OFFER_TIME, now).commit();
        Intent intent = new Intent(context, RemoveAdsActivity.class);
        // Required because the caller may pass a service context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The install time, stored the first time it is needed. */
    static long getInstallTime(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long installTime = prefs.getLong(KEY_INSTALL_TIME, 0);
        // 0 stands for "not stored", so the first caller fixes the install time at its own current
        // time.
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            prefs.edit().putLong(KEY_INSTALL_TIME, installTime).commit();
        }
        return installTime;
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
