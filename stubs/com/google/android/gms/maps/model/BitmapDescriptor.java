/*
 * A plain stand-in for the BitmapDescriptor model class of the Play services maps library,
 * written for this project: it only names the drawable resource a marker icon comes from.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
