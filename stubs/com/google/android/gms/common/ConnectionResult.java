/*
 * A plain stand-in for the ConnectionResult of the Play services common library, written for
 * this project. The app only receives it in onConnectionFailed, which the stand-in client never
 * calls, so it has no members.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
