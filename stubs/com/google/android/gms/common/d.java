/*
 * A plain stand-in for the checked exception of the Play services common library that the app
 * names d (Play services not available), written for this project. MainActivity catches it from
 * PlacePicker.IntentBuilder.build; the stand-in never throws it.
 */
package com.google.android.gms.common;

public class d extends Exception {
}
