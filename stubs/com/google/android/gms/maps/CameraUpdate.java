/*
 * A plain stand-in for the CameraUpdate of the Play services maps library, written for this
 * project. It holds either a target and zoom, or bounds and padding; GoogleMap.a(CameraUpdate)
 * works out the bounds case against the map view's size when it applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
