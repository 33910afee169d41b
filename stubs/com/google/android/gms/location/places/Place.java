/*
 * A plain stand-in for the Place of the Play services places library, written for this project,
 * with only the member the app calls: a() returns the place's LatLng.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng a();
}
