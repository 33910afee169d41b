/*
 * A plain stand-in for the class of the Play services ads library that the app names g, written
 * for this project. The app only declares a field of this type and never uses it, so it is empty.
 */
package com.google.android.gms.ads;

public class g {
}
