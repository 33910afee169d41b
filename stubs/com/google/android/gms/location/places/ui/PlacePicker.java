/*
 * A plain stand-in for the PlacePicker of the Play services places library, written for this
 * project, with only the members the app calls. IntentBuilder.build returns the intent for the
 * stand-in picker screen (PlacePickerActivity), carrying the bounds, if any, as extras;
 * getPlace reads the point that screen returns.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.d;
import com.google.android.gms.common.e;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {

    static final String EXTRA_SOUTH = "com.google.android.gms.location.places.ui.SOUTH";
    static final String EXTRA_WEST = "com.google.android.gms.location.places.ui.WEST";
    static final String EXTRA_NORTH = "com.google.android.gms.location.places.ui.NORTH";
    static final String EXTRA_EAST = "com.google.android.gms.location.places.ui.EAST";
    static final String EXTRA_LATITUDE = "com.google.android.gms.location.places.ui.LATITUDE";
    static final String EXTRA_LONGITUDE = "com.google.android.gms.location.places.ui.LONGITUDE";

    public static class IntentBuilder {

        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        /** The stand-in picker is part of the app, so neither exception is ever thrown. */
        public Intent build(Activity activity) throws e, d {
            Intent intent = new Intent(activity, PlacePickerActivity.class);
            if (bounds != null) {
                intent.putExtra(EXTRA_SOUTH, bounds.southwest.latitude);
                intent.putExtra(EXTRA_WEST, bounds.southwest.longitude);
                intent.putExtra(EXTRA_NORTH, bounds.northeast.latitude);
                intent.putExtra(EXTRA_EAST, bounds.northeast.longitude);
            }
            return intent;
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        // An intent without the point extras, as from a cancelled pick, gives a place at 0,0 here,
        // whereas the library's getPlace returns null when the intent holds no place.
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        return new Place() {
            @Override
            public LatLng a() {
                return latLng;
            }
        };
    }
}
