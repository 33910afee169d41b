/*
 * A plain stand-in for the MarkerOptions model class of the Play services maps library, written
 * for this project, with only the members the app calls: position, a(String) title, b(String)
 * snippet, icon and a(float, float) anchor.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library class, this stub keeps no draggable, rotation, alpha or visibility options,
 * and has no getters.
 */
public class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions b(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions a(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
