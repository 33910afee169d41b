/*
 * A plain stand-in for the reward item of the Play services ads library, written for this
 * project, with only the members the app calls: a() the reward type, b() the amount.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String a();

    int b();
}
