package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.ConnectionListener;
import com.elralio.coptersdk.stubs.StandInCopter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Setting up the SDK, telemetry from the copter's packets, and the copter's connection life cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private CopterRig rig;
    private StandInCopter copter;

    @Before
    public void setUp() {
        rig = new CopterRig();
        copter = rig.copter;
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void initRegistersStateListenerAndListensForPhoneLocation() {
        // After the rig sets up the SDK, Connection holds exactly one packet listener and the
        // location manager holds one update listener, so nothing is registered twice.
        assertEquals(1, Connection.packetListeners.size());
        LocationManager manager = (LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void telemetryComesFromTheCoptersPackets() {
        copter.mode = FlightMode.LOITER;
        copter.armed = true;
        copter.battery = 76;
        copter.satellites = 9;
        copter.homeLatitude = 22.5;
        copter.homeLongitude = 113.9;
        copter.latitude = 22.501;
        copter.longitude = 113.9;
        copter.altitude = 12.5f;
        copter.roll = 3;
        copter.pitch = -4;
        copter.yaw = 90;
        rig.connect();
        CopterControl control = rig.control;
        await("telemetry", () -> control.getAttitude() != null && control.getHudSystem() != null
                && control.getGpsStatus() != null && control.getDistance() != 0);

        assertEquals(FlightMode.LOITER, control.getCurrentMode());
        assertTrue(control.isArmed());
        assertEquals(76, control.getRemainingBattery());
        assertEquals(9, control.getNumAvailableSatellites());
        // From home 22.5 to position 22.501 is about 111.2 m, which is reported as 111.
        assertEquals(111, control.getDistance());
        assertEquals(22.501, control.getGpsStatus().latitude, 1e-7);
        assertEquals(113.9, control.getGpsStatus().longitude, 1e-7);
        assertEquals(9, control.getGpsStatus().numAvailableSatellites);
        assertEquals(12.5f, control.getHudSystem().altitude, 1e-3);
        assertEquals(90, control.getHudSystem().heading);
        assertEquals(3f, control.getAttitude().roll, 1e-3);
        assertEquals(-4f, control.getAttitude().pitch, 1e-3);
        assertEquals(90f, control.getAttitude().yaw, 1e-3);
        // The shared static RC state is filled as well, with 1100 on channel 3.
        assertEquals(1100, CopterControl.sharedRcState.channel3);
    }

    @Test
    public void changeListenersAreToldOfChanges() {
        final List<Object> told = Collections.synchronizedList(new ArrayList<>());
        CopterControl control = rig.control;
        control.setOnModeChangeListener(mode -> told.add(mode));
        control.setOnNumAvailableSatellitesChangeListener(n -> told.add("satellites " + n));
        control.setOnRemainingBatteryChangeListener(p -> told.add("battery " + p));
        copter.satellites = 7;
        copter.battery = 80;
        rig.connect();
        await("first values", () -> told.contains("battery 80") && told.contains("satellites 7")
                && told.contains(FlightMode.NORMAL));

        told.clear();
        copter.battery = 79;
        copter.mode = FlightMode.RTL;
        await("changes", () -> told.contains("battery 79") && told.contains(FlightMode.RTL));
        // Satellites stayed at 7, so their listener is not called again; listeners fire on a
        // change, not on every packet.
        assertFalse(told.toString(), told.contains("satellites 7"));
    }

    @Test
    public void missingStreamsAreAskedForUntilAllArrive() throws Exception {
        copter.ignoredStreams.add(StandInCopter.EXTRA2);
        rig.connect();
        Thread.sleep(2000);
        int extra2 = Collections.frequency(copter.streamRequests, StandInCopter.EXTRA2);
        // At least six requests in 2 s show that EXTRA2 is asked for again and again while it is
        // missing.
        assertTrue("EXTRA2 asked " + extra2 + " times", extra2 >= 6);
        for (int stream : new int[]{StandInCopter.EXTENDED_STATUS, StandInCopter.EXTRA1, StandInCopter.RC_CHANNELS}) {
            int asked = Collections.frequency(copter.streamRequests, stream);
            // once, and again if a round went out before its first packet was read
            assertTrue(stream + " asked " + asked + " times", asked >= 1 && asked <= 3);
        }

        copter.ignoredStreams.clear();
        await("HUD", () -> rig.control.getHudSystem() != null);
        // The first 500 ms let requests already under way go out before the count is taken.
        Thread.sleep(500);
        int asked = copter.streamRequests.size();
        Thread.sleep(1500);
        // No new request in a 1.5 s window means requests stop once all four streams have arrived.
        assertEquals("no request once all four arrived", asked, copter.streamRequests.size());
    }

    @Test
    public void silentCopterIsLostAndItsStreamsAreAskedForAnew() {
        final List<Boolean> link = Collections.synchronizedList(new ArrayList<>());
        final List<Boolean> copterLink = Collections.synchronizedList(new ArrayList<>());
        rig.connect();
        Connection.getInstance().addGboxConnectionListener(listener(link));
        Connection.getInstance().addCopterConnectionListener(listener(copterLink));
        await("all streams", () -> rig.control.getHudSystem() != null && rig.control.getAttitude() != null);

        copter.silent = true;
        // Silence alone brings both listeners to false within 10 s, the link listener included.
        await("copter lost", () -> link.contains(false) && copterLink.contains(false), 10000);
        assertFalse(rig.control.isCopterConnected());

        copter.streamRequests.clear();
        copter.silent = false;
        await("copter back", () -> link.contains(true) && copterLink.contains(true));
        // Once the copter is heard again, all four streams are asked for afresh.
        await("streams asked anew", () -> copter.streamRequests.containsAll(List.of(
                StandInCopter.EXTENDED_STATUS, StandInCopter.EXTRA1, StandInCopter.EXTRA2, StandInCopter.RC_CHANNELS)));
        assertTrue(rig.control.isCopterConnected());
    }

    /**
     * Returns a listener that appends true on each connect and false on each disconnect to the
     * given list; callers pass synchronized lists.
     */
    static ConnectionListener listener(final List<Boolean> told) {
        return new ConnectionListener() {
            @Override
            public void onConnect() {
                told.add(true);
            }

            @Override
            public void onDisconnect() {
                told.add(false);
            }
        };
    }
}
