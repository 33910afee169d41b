/*
 * Small static helpers: dp-to-pixel conversion by a shared density, running a callback on the main
 * looper after a delay, and shifting a latitude or longitude given as a string by whole metres
 * with a flat degree length.
 */
package com.gallenex.gsilencer;

import android.os.Handler;
import android.os.Looper;

/**
 * Screen density conversion, delayed callbacks on the main thread, and moving a coordinate by a
 * number of metres.
 */
public class GeoUtils {

    /**
     * One degree of latitude in metres. A degree of longitude is this times the cosine of the
     * latitude.
     */
    static final double metersPerDegree = 111320;

    /**
     * Must be set before toPixels is used; while it is still 0, every size converts to 0 pixels.
     */
    public static float density;

    public interface Callback {
        void onFinished();
    }

    public static int toPixels(int dp) {
        // Rounds the float product to the nearest int, e.g. 10 dp at density 2.625 is 26.25,
        // giving 26 px.
        return Math.round(dp * density);
    }

    /**
     * Runs the callback on the main thread after the delay.
     */
    public static void postCallback(long delayMillis, final Callback callback) {
        // A new Handler on the main looper for each call, so the callback runs on the UI thread
        // whichever thread posts it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFinished();
            }
        }, delayMillis);
    }

    // A bad number throws NumberFormatException from Double.parseDouble; the callers catch it.
    public static double addMetersToLatitude(String lat, int m) {
        // E.g. "40.0" plus 100 m gives 40.0 + 100 / 111320 ≈ 40.000898.
        return Double.parseDouble(lat) + m / metersPerDegree;
    }

    public static double subtractMetersFromLatitude(String lat, int m) {
        return addMetersToLatitude(lat, -m);
    }

    public static double addMetersToLongitude(String lat, String lng, int m) {
        double latitude = Double.parseDouble(lat);
        // A degree of longitude shrinks with cos(latitude): at 60° it is 55660 m, so 100 m adds
        // about 0.0018°. Near the poles the cosine nears 0 and the shift grows without bound.
        return Double.parseDouble(lng) + m / (metersPerDegree * Math.cos(Math.toRadians(latitude)));
    }

    public static double subtractMetersFromLongitude(String lat, String lng, int m) {
        return addMetersToLongitude(lat, lng, -m);
    }
}
