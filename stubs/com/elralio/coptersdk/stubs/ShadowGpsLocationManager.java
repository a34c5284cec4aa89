package com.elralio.coptersdk.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the phone's GPS status (Robolectric shadow): at sdk 35 Robolectric refuses
 * addGpsStatusListener and getGpsStatus, which a device allows to apps that target 30 or lower.
 * This one keeps the listeners and reports the satellites last simulated.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final CopyOnWriteArrayList<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();
    private GnssStatus satellites;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.addIfAbsent(listener); // as a device: once a listener
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return satellites == null ? null : GpsStatus.create(satellites, 0);
    }

    /** The phone's GPS now sees these satellites; its status listeners are told. */
    public void simulateSatellites(GnssStatus status) {
        satellites = status;
        for (GpsStatus.Listener listener : gpsListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
