/*
 * A plain stand-in for the rewarded video listener of the Play services ads library, written for
 * this project, with only the members the app implements: a() loaded, b() opened, c() started,
 * d() closed, e() left the application, onRewarded and onRewardedVideoAdFailedToLoad.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void a();

    void b();

    void c();

    void d();

    void e();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
