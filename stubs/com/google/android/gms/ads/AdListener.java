/*
 * A plain stand-in for the ad listener of the Play services ads library, written for this
 * project, with only the members the app calls: a() "ad loaded" and c() "ad closed", both empty
 * for the app to override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void c() {
    }
}
