/*
 * Holds no logic, only unsynchronized public static fields: they start as false and 0 and last
 * only as long as the process.
 */
package com.gallenex.gsilencer;

/**
 * Flags MainService refreshes on every fix and WatchDogService reads to choose its alarm delay.
 */
public class ProximityState {

    public static boolean nearFar;
    public static boolean far;
    public static boolean veryFar;
    public static boolean hereForLongTime;

    /**
     * Seconds.
     */
    public static float timeToStopUpdates;
}
