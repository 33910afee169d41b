/*
 * A plain stand-in for the map-ready callback of the Play services maps library, written for
 * this project: SupportMapFragment.getMapAsync hands its GoogleMap to onMapReady.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
