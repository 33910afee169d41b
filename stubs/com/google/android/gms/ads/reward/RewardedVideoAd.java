/*
 * A plain stand-in for the rewarded video ad of the Play services ads library, written for this
 * project, with only the members the app calls. No video is ever served: loadAd does nothing,
 * a() "is loaded" answers false and b() "show" does nothing.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        // No ad network here: nothing loads, so the listener is never called.
    }

    public boolean a() {
        return false;
    }

    public void b() {
        // Nothing is loaded, so there is nothing to show.
    }
}
