/*
 * A plain stand-in for the MobileAds entry point of the Play services ads library, written for
 * this project, with only the members the app calls: initialize does nothing, a(Context) returns
 * a rewarded video ad that never loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        // No ad network to set up.
    }

    public static RewardedVideoAd a(Context context) {
        return new RewardedVideoAd();
    }
}
