/*
 * A plain stand-in for the LocationRequest of the Play services location library, written for
 * this project, with only the members the app calls (under both names it uses: setInterval and
 * a(long), setFastestInterval and b(long), setSmallestDisplacement and a(float), setPriority and
 * a(int)), plus the two getters FusedLocationApi reads.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private float smallestDisplacement = 0f;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest a(long millis) {
        return setInterval(millis);
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest b(long millis) {
        return setFastestInterval(millis);
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest a(float meters) {
        return setSmallestDisplacement(meters);
    }

    /**
     * Any value is kept here, unlike the library, which throws IllegalArgumentException for an
     * unknown priority or a negative interval or displacement.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(int priority) {
        return setPriority(priority);
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
