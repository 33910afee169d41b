/*
 * A plain stand-in for the GoogleMap of the Play services maps library, written for this
 * project, with only the members the app calls, under the names it calls them. No tiles are
 * drawn: the map keeps what the calls set (map type, the my-location flag, camera target and
 * zoom, markers, circles, listeners) on the fragment's placeholder view. A tap on that view is
 * turned into the LatLng under it with Web Mercator math (a world of 256 dp at zoom 0, doubling
 * with each zoom level, the view's centre at the camera target).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Map click listener: a(LatLng) gets the point under the tap. */
    public interface a {
        void a(LatLng point);
    }

    /** Map loaded callback: a() is called once the map view is laid out. */
    public interface b {
        void a();
    }

    public interface OnMarkerDragListener {
        void a(Marker marker);

        void b(Marker marker);

        void c(Marker marker);
    }

    private static final double TILE_SIZE_DP = 256;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private a mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    GoogleMap(View view) {
        this.view = view;
        // The touch listener only notes where the finger was; the view's own click handling then
        // calls the click listener, which reads that point (the centre when clicked without a touch).
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float x = Float.isNaN(touchX) ? v.getWidth() / 2f : touchX;
                float y = Float.isNaN(touchY) ? v.getHeight() / 2f : touchY;
                touchX = Float.NaN;
                touchY = Float.NaN;
                if (mapClickListener != null) {
                    mapClickListener.a(pointAt(x, y));
                }
            }
        });
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    /** Turns the my-location layer on or off; only the flag is kept. */
    public void a(boolean enabled) {
        // No permission check is made, unlike the library, which throws SecurityException when the
        // app lacks location permission.
        this.myLocationEnabled = enabled;
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        if (update.bounds == null) {
            cameraTarget = update.target;
            cameraZoom = update.zoom;
            return;
        }
        LatLngBounds bounds = update.bounds;
        double west = xOf(bounds.southwest.longitude);
        double east = xOf(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = yOf(bounds.northeast.latitude);
        double south = yOf(bounds.southwest.latitude);
        cameraTarget = new LatLng(latitudeOf((north + south) / 2), longitudeOf((west + east) / 2));

        float density = view.getResources().getDisplayMetrics().density;
        double width = TILE_SIZE_DP;
        double height = TILE_SIZE_DP;
        // Before layout the view size falls back to one 256 dp world, whereas the library throws
        // IllegalStateException for a bounds update on a map of size zero.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            width = (view.getWidth() - 2 * update.padding) / density;
            height = (view.getHeight() - 2 * update.padding) / density;
        }
        double zoomX = Math.log(width / ((east - west) * TILE_SIZE_DP)) / Math.log(2);
        double zoomY = Math.log(height / ((south - north) * TILE_SIZE_DP)) / Math.log(2);
        // The zoom is not clamped here, unlike the library, which keeps it between the map's
        // minimum and maximum zoom levels.
        cameraZoom = (float) Math.min(zoomX, zoomY);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /** Clears all markers and circles. */
    public void a() {
        markers.clear();
        circles.clear();
    }

    /** Sets the map loaded callback; its a() is called on the main thread once the view is laid out. */
    public void a(final b callback) {
        final Runnable loaded = new Runnable() {
            @Override
            public void run() {
                callback.a();
            }
        };
        // The library calls this callback only once the map's tiles have rendered; here layout of
        // the placeholder view is enough.
        if (ViewCompat.isLaidOut(view)) {
            mainHandler.post(loaded);
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mainHandler.post(loaded);
                }
            });
        }
    }

    /** Sets the map click listener. */
    public void a(a listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // Kept but never called: markers cannot be dragged on the placeholder view, whereas the
        // library calls the listener while a marker is dragged.
        this.markerDragListener = listener;
    }

    /** The point under view pixel (x, y), with the view's centre at the camera target. */
    private LatLng pointAt(float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        double worldSize = TILE_SIZE_DP * Math.pow(2, cameraZoom);
        double worldX = xOf(cameraTarget.longitude) * worldSize + (x - view.getWidth() / 2f) / density;
        double worldY = yOf(cameraTarget.latitude) * worldSize + (y - view.getHeight() / 2f) / density;
        return new LatLng(latitudeOf(worldY / worldSize), longitudeOf(worldX / worldSize));
    }

    /** Web Mercator x of a longitude, 0 to 1 from west to east. */
    private static double xOf(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 at the north edge of the world, 1 at the south edge. */
    private static double yOf(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitudeOf(double x) {
        double longitude = x * 360 - 180;
        return longitude - 360 * Math.floor((longitude + 180) / 360);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
