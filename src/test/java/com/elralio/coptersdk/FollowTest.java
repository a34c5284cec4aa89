package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static com.elralio.coptersdk.stubs.StandInCopter.MOBILE_CONTROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.stubs.ShadowGpsLocationManager;
import com.elralio.coptersdk.stubs.StandInCopter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Follow me: each fix of the phone steers the copter toward the phone plus the offset it had.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    private CopterRig rig;
    private StandInCopter copter;
    private LocationManager location;
    /**
     * Incremented once per fix, so each fix carries a later elapsed-realtime stamp than the one
     * before.
     */
    private long fixes = 1;

    @Before
    public void setUp() {
        rig = new CopterRig();
        copter = rig.copter;
        location = (LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    private void phoneAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(3);
        fix.setElapsedRealtimeNanos(fixes++ * 1_000_000_000L); // a second apart
        shadowOf(location).simulateLocation(fix);
        CopterRig.idle();
    }

    @Test
    public void withLocationOffListeningStartsAndStartFollowThrowsUntilGpsIsOn() {
        // Releases the shared helper so listening is registered afresh while location is switched
        // off.
        LocationHelper.getInstance().release();
        shadowOf(location).setLocationEnabled(false);
        LocationHelper.getInstance().startListening(); // as init and startFollow do
        // With location off, startFollow throws instead of returning false, while a fix sent after
        // location is switched on still reaches the listener registered while it was off.
        assertThrows(IllegalStateException.class, () -> rig.control.startFollow());
        shadowOf(location).setLocationEnabled(true);
        phoneAt(22.5, 113.9);
        assertEquals(22.5, rig.control.getCurrentLocation().latitude, 1e-9);
    }

    @Test
    public void currentLocationIsTheLastPhoneFixWithItsSatellites() {
        phoneAt(22.5, 113.9);
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int i = 1; i <= 6; i++) {
            // Six GPS satellites, each flagged as used in the fix (the third boolean), which gives
            // the count of 6 checked below.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 10 * i, 45, true, true, true, false, 0, false, 0);
        }
        ((ShadowGpsLocationManager) Shadow.extract(location)).simulateSatellites(satellites.build());

        LatLng current = rig.control.getCurrentLocation();
        assertEquals(22.5, current.latitude, 1e-9);
        assertEquals(113.9, current.longitude, 1e-9);
        assertEquals(3f, current.accuracy, 0);
        assertEquals(6, current.numAvailableSatellites);
    }

    @Test
    public void eachPhoneFixSteersTowardTheOffsetPointUntilStopped() throws Exception {
        copter.latitude = 22.5001; // 11 m north of the phone, facing it
        copter.longitude = 113.9;
        copter.altitude = 10;
        copter.yaw = 180;
        copter.satellites = 9;
        rig.connect();
        await("copter GPS and attitude", () -> rig.control.getGpsStatus() != null
                && rig.control.getAttitude() != null && rig.control.getHudSystem() != null);
        // Copter GPS, attitude and HUD are already in, so this false comes from the missing phone
        // fix alone.
        assertFalse(rig.control.startFollow()); // no phone fix yet
        phoneAt(22.5, 113.9);
        assertTrue(rig.control.startFollow());

        int sent = copter.count(MOBILE_CONTROL);
        // The offset is 0.0001 degree north, so the target is 22.5000, about 11 m south of the
        // copter at 22.5001, which it faces. The pitch channel therefore drops below 1300, the
        // first channel stays near 1500 and the commanded yaw stays 180.
        phoneAt(22.4999, 113.9); // the phone walks 11 m south: the copter is to follow it ahead
        await("follow packet", () -> copter.count(MOBILE_CONTROL) == sent + 1);
        await("sticks", () -> copter.channels[1] < 1300);
        assertEquals(1500, copter.channels[0], 5);
        assertTrue(copter.channels[2] > 1500);
        assertEquals(180f, copter.commandedYaw, 0.5f);

        rig.control.stopFollow();
        await("LOITER", () -> copter.mode == FlightMode.LOITER);
        // A fix after stopFollow must produce no packet; the 300 ms wait gives a late packet time
        // to show up.
        phoneAt(22.4998, 113.9);
        Thread.sleep(300);
        assertEquals(sent + 1, copter.count(MOBILE_CONTROL));

        // again: the offset is taken anew from the last fix heard (22.4999), so 0.0002 north
        assertTrue(rig.control.startFollow());
        // The target is 22.49985 + 0.0002 = 22.50005, 0.00005 degree south of the copter, and 1500
        // − 148 = 1352 is the pitch value awaited next.
        phoneAt(22.49985, 113.9); // target 5.6 m south of the copter: 148 of pitch, not the full 400
        await("follow packet after a restart", () -> copter.count(MOBILE_CONTROL) == sent + 2);
        await("sticks", () -> Math.abs(copter.channels[1] - 1352) < 10);
        assertEquals(22.49985, rig.control.getCurrentLocation().latitude, 1e-9);
        Thread.sleep(300);
        // Still two packets after the wait, one per fix, with none repeated between fixes.
        assertEquals(sent + 2, copter.count(MOBILE_CONTROL));
    }
}
