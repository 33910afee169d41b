/*
 * A plain stand-in for the Api token of the Play services common library, written for this
 * project: the type of LocationServices.API, which the app passes to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public class Api {
}
