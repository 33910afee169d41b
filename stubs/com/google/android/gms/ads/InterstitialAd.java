/*
 * A plain stand-in for the interstitial ad of the Play services ads library, written for this
 * project, with only the members the app calls. No ad is ever served: a() "is loaded" answers
 * false and b() "show" does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The library's loadAd fetches an ad and tells the listener; here the listener is never told.
     */
    public void loadAd(AdRequest adRequest) {
        // No ad network here: nothing loads.
    }

    public boolean a() {
        return false;
    }

    public void b() {
        // Nothing is loaded, so there is nothing to show.
    }
}
