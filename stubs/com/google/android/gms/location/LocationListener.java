/*
 * A plain stand-in for the LocationListener of the Play services location library, written for
 * this project: FusedLocationApi forwards each fix to onLocationChanged.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
