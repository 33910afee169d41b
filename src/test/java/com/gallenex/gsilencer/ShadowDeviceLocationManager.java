/*
 * Keeps the old GpsStatus listener API working under Robolectric. simulateGnssStatus first stores
 * the status and then notifies each GpsStatus listener. getGpsStatus builds its answer from that
 * stored status, so it only reflects the latest simulation, and a listener hears nothing simulated
 * before it was added.
 */
package com.gallenex.gsilencer;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host shim: Robolectric refuses the GpsStatus API above API 30, which MainService and
 * GpsService use. This shadow answers it as a device does for an app that targets 26: it keeps the
 * listeners, fills getGpsStatus from the last simulated GnssStatus and tells the listeners of each
 * simulated status.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {

    /**
     * Kept in insertion order; a listener added twice is held and notified twice, and remove drops
     * only its first occurrence.
     */
    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();
    /**
     * Null until the first simulateGnssStatus, which is how getGpsStatus tells that no status
     * exists yet.
     */
    private GnssStatus lastGnssStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        // Always accepts, so callers that check the result never see a refusal.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // A copy, so a listener that removes itself while being notified cannot break the loop in
        // simulateGnssStatus.
        return new ArrayList<>(gpsStatusListeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        if (lastGnssStatus == null) {
            // Before any simulated status, the caller's object comes back untouched, or an empty
            // one is made through createEmpty, reached by reflection.
            return status != null ? status : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
        }
        if (status == null) {
            // The 0 here and in setStatus below is the time to first fix.
            return GpsStatus.create(lastGnssStatus, 0);
        }
        // A non-null argument is refilled in place and returned, so the caller keeps reusing one
        // object.
        ReflectionHelpers.callInstanceMethod(status, "setStatus",
                ReflectionHelpers.ClassParameter.from(GnssStatus.class, lastGnssStatus),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        return status;
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        // Stored before notifying, so a listener that calls getGpsStatus from onGpsStatusChanged
        // reads this status, not the one before.
        lastGnssStatus = status;
        // The superclass still delivers the status to GnssStatus callbacks.
        super.simulateGnssStatus(status);
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
