/*
 * A plain stand-in for the BitmapDescriptorFactory of the Play services maps library, written
 * for this project, with only the member the app calls: fromResource.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
