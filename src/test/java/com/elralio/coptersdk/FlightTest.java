/*
 * Drives each of CopterControl's flight calls against a StandInCopter and checks both what the
 * app's Outcome was told and what the copter recorded: mode, channel PWM, mission items,
 * parameters and counts of each message kind. Before every test a fresh CopterRig clears the SDK's
 * singletons, the resend settings are applied, and the Bluetooth link is brought up. sticks polls
 * the copter's channels while running the main looper, and arm unlocks it first. Tests of failure
 * either make the copter silent or inject raw frames, then count how many times the SDK resent.
 */
package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static com.elralio.coptersdk.stubs.StandInCopter.HEARTBEAT;
import static com.elralio.coptersdk.stubs.StandInCopter.MISSION_ACK;
import static com.elralio.coptersdk.stubs.StandInCopter.MISSION_COUNT;
import static com.elralio.coptersdk.stubs.StandInCopter.MISSION_ITEM;
import static com.elralio.coptersdk.stubs.StandInCopter.MISSION_REQUEST;
import static com.elralio.coptersdk.stubs.StandInCopter.MODE_SET;
import static com.elralio.coptersdk.stubs.StandInCopter.PAIR_SET;
import static com.elralio.coptersdk.stubs.StandInCopter.RC_OVERRIDE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elralio.coptersdk.CopterRig.Outcome;
import com.elralio.coptersdk.bean.CopterParameter;
import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.bean.WayPoint;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.stubs.StandInCopter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The flight jobs, each from its public call on CopterControl, against the stand-in copter.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {

    private CopterRig rig;
    private StandInCopter copter;
    private CopterControl control;

    @Before
    public void setUp() {
        rig = new CopterRig();
        copter = rig.copter;
        control = rig.control;
        // Must come before connect; with configure(3), land sends MODE_SET exactly 3 times, so the
        // count is total sends 200 ms apart.
        configure(10);
        rig.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for background sends to finish before disconnecting, so no job from this test runs
        // into the next.
        rig.close();
    }

    private void configure(int resendCount) {
        CopterConfiguration configuration = new CopterConfiguration();
        configuration.setResendInter(200);
        configuration.setResendCount(resendCount);
        control.setConfiguration(configuration);
    }

    /**
     * Channel i is checked only where pwm[i] is nonzero; for example, sticks(0, 0, 1700) waits
     * until channel 2 reads 1700 and ignores the rest, failing after 15 s.
     */
    private void sticks(int... pwm) {
        await("sticks " + Arrays.toString(pwm), () -> {
            for (int i = 0; i < pwm.length; i++) {
                if (pwm[i] != 0 && copter.channels[i] != pwm[i]) {
                    return false;
                }
            }
            return true;
        });
    }

    private void arm() {
        Outcome armed = new Outcome();
        control.unLock(armed);
        assertTrue(armed.await());
    }

    @Test
    public void unLockArmsAndLockDisarms() {
        arm();
        assertTrue(copter.armed);
        assertTrue(control.isArmed());
        // A successful unLock leaves the copter in ALT_HOLD.
        assertEquals(FlightMode.ALT_HOLD, copter.mode);

        Outcome disarmed = new Outcome();
        control.lock(disarmed);
        assertTrue(disarmed.await());
        assertFalse(copter.armed);
        assertFalse(control.isArmed());
    }

    @Test
    public void takeoffClimbsWithNeutralSticksAndLoitersAboveFiveMetres() {
        arm();
        Outcome tookOff = new Outcome();
        control.takeoff(10, tookOff);
        assertTrue(tookOff.await());
        // After takeoff, all four stick channels return to 1500 before the copter switches to
        // LOITER.
        sticks(1500, 1500, 1500, 1500);
        await("LOITER", () -> copter.mode == FlightMode.LOITER);
        assertTrue(copter.altitude > 5);
    }

    @Test
    public void takeoffWhileDisarmedFails() {
        // Three sends instead of ten so the expected failure arrives sooner.
        configure(3);
        Outcome tookOff = new Outcome();
        control.takeoff(10, tookOff);
        assertFalse(tookOff.await());
        assertEquals(FlightMode.NORMAL, copter.mode);
        assertEquals(0f, copter.altitude, 0);
    }

    @Test
    public void modeCommandsReachTheCopter() {
        List<FlightMode> reached = new ArrayList<>();
        // Each call is matched to the mode it should reach: manual gives ALT_HOLD, gps gives
        // LOITER, and startCircle, the default branch, gives CIRCLE.
        for (FlightMode mode : new FlightMode[]{FlightMode.LAND, FlightMode.RTL, FlightMode.ALT_HOLD,
                FlightMode.LOITER, FlightMode.CIRCLE}) {
            Outcome changed = new Outcome();
            switch (mode) {
                case LAND: control.land(changed); break;
                case RTL: control.returnToBase(changed); break;
                case ALT_HOLD: control.manual(changed); break;
                case LOITER: control.gps(changed); break;
                default: control.startCircle(changed); break;
            }
            assertTrue(mode.name(), changed.await());
            reached.add(copter.mode);
        }
        assertEquals(Arrays.asList(FlightMode.LAND, FlightMode.RTL, FlightMode.ALT_HOLD,
                FlightMode.LOITER, FlightMode.CIRCLE), reached);
    }

    @Test
    public void emergentStopLoitersWithNeutralSticksAndOnlyHeartbeatsGoOutUntilCancelled() throws Exception {
        // Throttle percent p gives 1500 + 4p on channel 2, so 50 gives 1700 and 60 gives 1740.
        control.setThrottle(50);
        sticks(0, 0, 1700);
        Outcome stopped = new Outcome();
        control.emergentStop(false, stopped);
        assertTrue(stopped.await());
        assertEquals(FlightMode.LOITER, copter.mode);
        sticks(1500, 1500, 1500, 1500);

        // Counts taken after the stop, so later growth measures only what is sent while the stop
        // holds.
        int overrides = copter.count(RC_OVERRIDE);
        int heartbeats = copter.count(HEARTBEAT);
        control.setThrottle(50);
        Thread.sleep(1500);
        // Over 1.5 s no stick override goes out despite setThrottle, while heartbeats keep coming.
        assertEquals(overrides, copter.count(RC_OVERRIDE));
        assertTrue(copter.count(HEARTBEAT) > heartbeats);

        control.cancelEmergentStop();
        control.setThrottle(50);
        // Once cancelled, the same throttle reaches the copter again as 1700.
        sticks(0, 0, 1700);
    }

    @Test
    public void stopCircleAndStopWayPointFlyLoiterWithNeutralSticks() {
        Outcome circling = new Outcome();
        control.startCircle(circling);
        assertTrue(circling.await());
        control.setThrottle(60);
        sticks(0, 0, 1740);
        // stopCircle takes no listener, so the switch to LOITER is awaited on the copter itself.
        control.stopCircle();
        await("LOITER", () -> copter.mode == FlightMode.LOITER);
        sticks(1500, 1500, 1500, 1500);

        Outcome flying = new Outcome();
        control.startWayPointFly(flying);
        assertTrue(flying.await());
        assertEquals(FlightMode.AUTO, copter.mode);
        control.stopWayPointFly();
        await("LOITER", () -> copter.mode == FlightMode.LOITER);
    }

    @Test
    public void stickCommandsReachTheCopterAsPwm() {
        control.setThrottle(50);
        sticks(0, 0, 1700);
        // 22.5 and -11.3 degrees give channels 0 and 1 of 1700 and 1399; an int yaw of 25 gives
        // 1500 + 4 × 25 = 1600 on channel 3, and channel 2 keeps the 1700 from throttle 50.
        control.attitudeControl(22.5f, -11.3f, 25);
        sticks(1700, 1399, 1700, 1600);
        // The cast picks the overload with a nullable pitch; the null leaves channel 1 at its 1399
        // while roll -22.5 gives 1300.
        control.attitudeControl(-22.5f, (Float) null);
        sticks(1300, 1399);
        // A float third argument is a heading sent as commanded yaw rather than a stick value, and
        // zero angles centre both channels at 1500.
        control.attitudeControl(0f, 0f, 90f);
        sticks(1500, 1500);
        await("yaw", () -> copter.commandedYaw == 90f);
        // Gimbal pitch -30 gives 1366 on channel 6, which later checks require to stay at 1366
        // while yaw speed 25 gives 1600 on channel 5.
        control.setGimbalPitch(-30);
        sticks(0, 0, 0, 0, 0, 0, 1366);
        control.setGimbalYawSpeed(25);
        sticks(0, 0, 0, 0, 0, 1600, 1366);
    }

    @Test
    public void stickCommandsOutOfRangeThrow() {
        // Each value is one step past its accepted range: throttle ±100, gimbal pitch -30 to 90,
        // yaw speed ±100, angles ±45 and heading 0 to 360.
        List<Runnable> outOfRange = Arrays.asList(
                () -> control.setThrottle(101),
                () -> control.setThrottle(-101),
                () -> control.setGimbalPitch(91),
                () -> control.setGimbalPitch(-31),
                () -> control.setGimbalYawSpeed(-101),
                () -> control.attitudeControl(45.5f, 0f),
                () -> control.attitudeControl(0f, -45.5f),
                () -> control.attitudeControl(0f, 0f, 101),
                () -> control.attitudeControl(0f, 0f, 360.5f),
                () -> control.attitudeControl(0f, 0f, -1f));
        for (Runnable command : outOfRange) {
            assertThrows(RuntimeException.class, command::run);
        }
    }

    @Test
    public void parametersAreWrittenAndReadBack() {
        CopterParameter[] params = {CopterParameter.RTL_ALT, CopterParameter.WPNAV_SPEED};
        Outcome written = new Outcome();
        control.setParameters(params, new float[]{1500f, 750f}, written);
        assertTrue(written.await());
        assertEquals(1500f, copter.parameters.get("RTL_ALT"), 0);

        Outcome read = new Outcome();
        control.requestParameters(params, read);
        // The returned Bundle is keyed by parameter name.
        Bundle values = read.bundle();
        assertEquals(1500f, values.getFloat("RTL_ALT"), 0);
        assertEquals(750f, values.getFloat("WPNAV_SPEED"), 0);
    }

    @Test
    public void copterThatNeverAnswersGivesFailureAfterTheConfiguredRetries() {
        configure(3);
        Outcome read = new Outcome();
        control.requestParameters(new CopterParameter[]{CopterParameter.CIRCLE_RADIUS}, read);
        // A parameter the copter lacks gives onResult(null), which Outcome reads as failure.
        assertNull("a parameter the copter does not hold", read.bundle());

        copter.silent = true;
        Outcome landed = new Outcome();
        control.land(landed);
        assertFalse(landed.await());
        // Silent copter: exactly the three configured sends, then failure.
        assertEquals(3, copter.count(MODE_SET));

        Outcome written = new Outcome();
        control.setParameters(new CopterParameter[]{CopterParameter.RTL_ALT}, new float[]{10f}, written);
        assertFalse(written.await());

        Outcome flown = new Outcome();
        control.flyTo(22.5, 113.9, 20, flown);
        assertFalse(flown.await());
        // flyTo also resends its mission item exactly three times before failing.
        assertEquals(3, copter.count(MISSION_ITEM));
    }

    @Test
    public void wayPointsAreUploadedInOrderWithProgressAndFlown() {
        List<WayPoint> wayPoints = Arrays.asList(new WayPoint(new LatLng(22.5, 113.9), 20),
                new WayPoint(new LatLng(22.501, 113.901), 25), new WayPoint(new LatLng(22.502, 113.9), 30));
        Outcome written = new Outcome();
        // With the third argument true, the three waypoints become 7 items: a waypoint at index 0,
        // takeoff (22) at altitude 15, the three waypoints, then 20 and 21; with it false, the 20
        // is dropped and the last of 6 items is LAND.
        control.writeWayPoints(wayPoints, 15, true, true, written);
        assertTrue(written.await());
        // Progress can repeat a count, so consecutive repeats are collapsed before comparing
        // against 1 to 6.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), distinct(written.progress));
        assertEquals(7, copter.mission.size());
        int[] commands = {16, 22, 16, 16, 16, 20, 21};
        for (int i = 0; i < commands.length; i++) {
            assertEquals(i, copter.mission.get(i)[0], 0);
            assertEquals(commands[i], copter.mission.get(i)[1], 0);
        }
        // Items record [sequence, command, latitude, longitude, altitude]; index 3 is the second
        // waypoint at 25 m.
        assertArrayEquals(new float[]{3, 16, 22.501f, 113.901f, 25}, copter.mission.get(3), 0);
        assertEquals(15, copter.mission.get(1)[4], 0);

        Outcome landOnly = new Outcome();
        control.writeWayPoints(wayPoints, 15, false, true, landOnly);
        assertTrue(landOnly.await());
        assertEquals(6, copter.mission.size());
        assertEquals(MavCommand.LAND.getCode(), copter.mission.get(5)[1], 0);

        Outcome cleared = new Outcome();
        control.clearWayPoints(cleared);
        assertTrue(cleared.await());
        // After clearing, two items remain on the copter.
        assertEquals(2, copter.mission.size());

        Outcome flying = new Outcome();
        control.startWayPointFly(flying);
        assertTrue(flying.await());
        assertEquals(FlightMode.AUTO, copter.mode);
        sticks(1500, 1500, 1500, 1500);
    }

    /**
     * Only adjacent duplicates go: [1, 1, 2, 2, 3] gives [1, 2, 3], but [1, 2, 1] stays as it is.
     */
    private static List<Long> distinct(List<Long> progress) {
        List<Long> steps = new ArrayList<>();
        for (Long step : progress) {
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) {
                steps.add(step);
            }
        }
        return steps;
    }

    @Test
    public void wayPointUploadFailsOnARequestPastTheLastItemARefusalOrALostCopter() throws Exception {
        // Silent, so only the frames injected below reach the SDK.
        copter.silent = true;
        List<WayPoint> one = Arrays.asList(new WayPoint(new LatLng(22.5, 113.9), 20));
        Outcome written = new Outcome();
        control.writeWayPoints(one, 15, false, false, written);
        await("mission count", () -> copter.count(MISSION_COUNT) > 0);
        // A request for an item the one-item upload does not hold must fail the job.
        copter.sendRaw(copter.frame(MISSION_REQUEST, 4, new byte[]{3, 0}));
        assertFalse(written.await());
        Thread.sleep(200); // the request may still be on its way to other listeners

        Outcome refused = new Outcome();
        control.writeWayPoints(one, 15, false, false, refused);
        copter.sendRaw(copter.frame(MISSION_ACK, 3, new byte[]{0, 0, 1})); // type 1: error
        assertFalse(refused.await());
        // 700 ms spans more than three 200 ms resend intervals, so an unchanged count shows that
        // sending stopped after the refusal.
        int counts = copter.count(MISSION_COUNT);
        Thread.sleep(700);
        assertEquals("resending stopped", counts, copter.count(MISSION_COUNT));

        int listeners = Connection.packetListeners.size();
        // With no data from the copter the upload fails, and the unchanged listener count shows
        // that it left no packet listener registered.
        Connection.getInstance().copterConnected = false; // no data from the copter
        Outcome lost = new Outcome();
        control.writeWayPoints(one, 15, false, false, lost);
        assertFalse(lost.await());
        assertEquals(listeners, Connection.packetListeners.size());
    }

    @Test
    public void flyToSendsItsItemUntilTheCopterAcks() {
        Outcome flown = new Outcome();
        control.flyTo(22.51, 113.91, 20, flown);
        assertTrue(flown.await());
        // Coordinates are compared as floats, as the copter records them.
        assertEquals(22.51f, copter.flyToLatitude, 0);
        assertEquals(113.91f, copter.flyToLongitude, 0);
        assertEquals(20f, copter.targetAltitude, 0);
    }

    @Test
    public void cameraTakesPhotosAndRecordsVideo() {
        Outcome photo = new Outcome();
        control.takePhoto(photo);
        assertTrue(photo.await());
        // A photo reports a single progress value of 0 before success.
        assertEquals(Arrays.asList(0L), photo.progress);
        assertEquals(1, copter.photos);

        Outcome started = new Outcome();
        control.startVideo(started);
        assertTrue(started.await());
        assertTrue(copter.recording);
        Outcome stopped = new Outcome();
        control.stopVideo(stopped);
        assertTrue(stopped.await());
        assertFalse(copter.recording);
    }

    @Test
    public void cameraThatFailsIsReported() {
        // Stopping video when nothing is recording is reported as failure.
        Outcome stopped = new Outcome();
        control.stopVideo(stopped);
        assertFalse(stopped.await());
    }

    @Test
    public void pairingSucceedsOnTheCoptersReplyAndIsStoppedAfter() {
        Outcome paired = new Outcome();
        control.startPair(paired);
        assertTrue(paired.await());
        // Two PAIR_SET sends, the start and the stop, with pairing ended on the copter.
        await("pairing stopped", () -> copter.count(PAIR_SET) == 2 && !copter.pairing);
    }

    @Test
    public void pairingWithoutReplyFailsAfterTwentySeconds() {
        copter.silent = true;
        Outcome paired = new Outcome();
        control.startPair(paired);
        assertFalse(paired.await());
        // Even without a reply, pairing is stopped after the failure, so a second PAIR_SET goes
        // out.
        await("pairing stopped", () -> copter.count(PAIR_SET) == 2);
    }
}
