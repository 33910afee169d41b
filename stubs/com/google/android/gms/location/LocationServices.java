/*
 * A plain stand-in for LocationServices of the Play services location library, written for this
 * project, with only the members the app uses: API and FusedLocationApi.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
