/*
 * A plain stand-in for the banner view of the Play services ads library, written for this
 * project, with only the members the app calls. No ad is ever served: loadAd does nothing, so
 * the listener is never told that an ad loaded and the banner keeps the visibility its layout gave it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The library's loadAd fetches an ad and reports the outcome to the AdListener; this does
     * neither.
     */
    public void loadAd(AdRequest adRequest) {
        // No ad network here: nothing loads, so adListener is never called.
    }

    public void destroy() {
        // Nothing was loaded, so there is nothing to release.
    }
}
