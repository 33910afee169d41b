/*
 * A plain stand-in for the Marker model class of the Play services maps library, written for
 * this project. The map makes one for each added marker from its options; the app only passes
 * markers through its drag listener, so it has no other members.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library's Marker, this stub has no getters or setters, so its stored fields can't be
 * read.
 */
public class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }
}
