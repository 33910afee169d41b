/*
 * A plain stand-in for the LatLng model class of the Play services maps library, written for
 * this project, with only the members the app uses. The app reads the coordinates both as
 * latitude/longitude and under the one-letter names a/b, so both pairs hold the same values.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the library clamps latitude to ±90 and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
        this.a = latitude;
        this.b = longitude;
    }
}
