package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static com.elralio.coptersdk.stubs.StandInCopter.MOBILE_CONTROL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.elralio.coptersdk.stubs.StandInCopter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Tilt control: the phone's attitude, from its sensors, steers the copter.
 */
@RunWith(RobolectricTestRunner.class)
public class TiltTest {

    private static final float GRAVITY = 9.81f;
    private static final float[] FIELD = {0, 22, -40}; // the earth's field: north and down, in uT

    private CopterRig rig;
    private StandInCopter copter;
    private SensorManager sensors;
    /**
     * Indexed in setUp's order: 0 accelerometer, 1 gyroscope, 2 magnetometer; holdPhone and the
     * stop test rely on these positions.
     */
    private final Sensor[] phone = new Sensor[3];
    /**
     * Event timestamps in nanoseconds; send advances this so they only increase.
     */
    private long time = 1_000_000_000L;

    @Before
    public void setUp() {
        rig = new CopterRig().connect();
        copter = rig.copter;
        sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};
        for (int i = 0; i < types.length; i++) {
            // Each sensor is added to the shadow SensorManager so the SDK can find and register
            // for it.
            phone[i] = ShadowSensor.newInstance(types[i]);
            shadowOf(sensors).addSensor(phone[i]);
        }
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Sends what the sensors of a still phone read at these angles (degrees, as
     * SensorManager.getOrientation gives them), until the copter has the sticks the phone sent.
     */
    private void holdPhone(double azimuth, double pitch, double roll) throws InterruptedException {
        // Each row of r is a world axis (east, north, up) in phone coordinates; a level phone at
        // azimuth 0 gives the identity.
        float[] r = rotation(Math.toRadians(azimuth), Math.toRadians(pitch), Math.toRadians(roll));
        // world to phone: the transpose of r
        float[] gravity = new float[3];
        float[] field = new float[3];
        for (int i = 0; i < 3; i++) {
            // Gravity reads along world up, so a level phone reads (0, 0, 9.81); the field is its
            // north and vertical parts carried through the same rows.
            gravity[i] = GRAVITY * r[6 + i];
            field[i] = FIELD[1] * r[3 + i] + FIELD[2] * r[6 + i];
        }
        // Counted before sending so the wait below only counts packets sent after this attitude.
        int sent = copter.count(MOBILE_CONTROL);
        for (int i = 0; i < 3; i++) {
            send(phone[2], field);
            // A zero rotation rate, as a still phone reads.
            send(phone[1], new float[]{0, 0, 0});
            send(phone[0], gravity);
            // Three events at 20 ms each are 60 ms of sensor time; this sleep keeps the real clock
            // in step.
            Thread.sleep(60);
        }
        await("control packets", () -> copter.count(MOBILE_CONTROL) >= sent + 3);
    }

    private void send(Sensor sensor, float[] values) {
        time += 20_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(time).build());
    }

    private static float[] rotation(double a, double p, double r) {
        float sa = (float) Math.sin(a), ca = (float) Math.cos(a);
        float sp = (float) Math.sin(p), cp = (float) Math.cos(p);
        float sr = (float) Math.sin(r), cr = (float) Math.cos(r);
        return new float[]{ca * cr - sa * sp * sr, sa * cp, ca * sr + sa * sp * cr,
                -sa * cr - ca * sp * sr, ca * cp, -sa * sr + ca * sp * cr,
                -cp * sr, -sp, cp * cr};
    }

    /** A fresh start, so the attitude is taken at once rather than blended in over time. */
    private void restartAvatar() {
        rig.control.stopAvatar();
        rig.control.startAvatar();
    }

    private void sticks(int roll, int pitch) {
        // Channel 0 carries roll and channel 1 carries pitch.
        await("sticks " + roll + " " + pitch, () -> copter.channels[0] == roll && copter.channels[1] == pitch);
    }

    @Test
    public void startAvatarRegistersSensorsAndALevelPhoneSendsCentredSticks() throws Exception {
        rig.control.startAvatar();
        // The first listener is taken as the tilt listener; each of the three sensors must have
        // it.
        SensorEventListener tilt = shadowOf(sensors).getListeners().get(0);
        for (Sensor sensor : phone) {
            assertTrue(sensor.getStringType(), shadowOf(sensors).hasListener(tilt, sensor));
        }
        holdPhone(0, 0, 0);
        sticks(1500, 1500);
    }

    @Test
    public void tiltMapsThroughTheDeadbandAndTheLimit() throws Exception {
        rig.control.startAvatar();
        holdPhone(0, 10, 20);
        // 20 and 10 degrees less the 5 degree deadband, over 45 degrees for 400; roll reversed
        sticks(1633, 1456);
        restartAvatar();
        // Roll (30 - 5) / 45 * 400 = 222 gives 1722; pitch 50 less the deadband is exactly 45, the
        // full 400, so 1900.
        holdPhone(0, -50, 30);
        sticks(1722, 1900);
    }

    @Test
    public void tiltPastSixtyDegreesVibratesAndPastEightyFiveCentres() throws Exception {
        Vibrator vibrator = (Vibrator) rig.app.getSystemService(Context.VIBRATOR_SERVICE);
        rig.control.startAvatar();
        // Roll -70 is past the 50 degrees that give full stick, so roll sits at the 1100 end while
        // the phone vibrates.
        holdPhone(0, 0, -70);
        sticks(1100, 1500);
        assertTrue(shadowOf(vibrator).isVibrating());

        restartAvatar();
        // Roll 100 is past 85, so both sticks centre even though pitch is 30.
        holdPhone(0, 30, 100);
        sticks(1500, 1500);
    }

    @Test
    public void yawSentStaysWithinZeroTo360() throws Exception {
        rig.control.startAvatar();
        // Azimuth -90 must arrive as 270, not as a negative yaw.
        holdPhone(-90, 0, 0);
        await("yaw", () -> Math.abs(copter.commandedYaw - 270) < 0.5);
        restartAvatar();
        holdPhone(45, 0, 0);
        await("yaw", () -> Math.abs(copter.commandedYaw - 45) < 0.5);
    }

    @Test
    public void stopAvatarUnregistersSensorsAndSendsNeutralSticks() throws Exception {
        rig.control.startAvatar();
        holdPhone(0, 10, 20);
        sticks(1633, 1456);
        rig.control.stopAvatar();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        await("neutral", () -> copter.channels[0] == 1500 && copter.channels[1] == 1500
                && copter.channels[2] == 1500 && copter.channels[3] == 1500);
        int sent = copter.count(MOBILE_CONTROL);
        // A reading after stop must produce no control packet within 300 ms.
        send(phone[0], new float[]{0, 0, GRAVITY});
        Thread.sleep(300);
        assertEquals(sent, copter.count(MOBILE_CONTROL));
    }
}
