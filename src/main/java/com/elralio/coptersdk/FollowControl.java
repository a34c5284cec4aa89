/*
 * Makes the copter follow the phone by turning each phone location fix into a mobile control
 * packet. startFollow records how far the copter's latitude and longitude are from the phone at
 * that moment, then subscribes to phone fixes. Each fix sets the target to the phone position plus
 * that offset, and sendFollowCommand turns the bearing and distance from copter to target into
 * roll and pitch stick values, and the copter's altitude into throttle. The values are written
 * into CopterControl.sharedRcState and sent together with the bearing to the phone.
 */
package com.elralio.coptersdk;

import com.elralio.coptersdk.bean.GpsStatus;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.packet.MobileControlPacket;
import com.elralio.coptersdk.util.AppLog;
import com.elralio.coptersdk.util.ByteUtils;

/**
 * 跟随控制，启动跟随，停止跟随
 */
public final class FollowControl {
    private static boolean running = false;

    /**
     * Copter latitude minus phone latitude, fixed when following starts, so the target keeps the
     * same relative position.
     */
    private float latOffset = 0;

    private float lngOffset = 0;

    private CopterControl copter = CopterControl.getInstance();

    /**
     * 单例模式实例
     */
    private static FollowControl instance;

    private static final String TAG = "FollowControl";

    /**
     * 获取单例模式实例
     */
    public static FollowControl getInstance() {
        if (instance == null) {
            instance = new FollowControl();
        }
        return instance;
    }

    private FollowControl() {
    }

    /**
     * 开始跟随
     */
    public final boolean startFollow() {
        GpsStatus status = copter.getGpsStatus();
        // The shared fix always exists; it stays at 0, 0 until the phone's first fix.
        if (status == null || (LocationHelper.lastLocation.latitude == 0
                && LocationHelper.lastLocation.longitude == 0)) {
            AppLog.debug(TAG, "启动跟随失败");
            return false;
        }
        // For example, a copter at latitude 30.0010 and a phone at 30.0000 give latOffset 0.001,
        // so a later phone fix at 30.0005 puts the target at 30.0015.
        latOffset = (float) (status.latitude - LocationHelper.lastLocation.latitude);
        lngOffset = (float) (status.longitude - LocationHelper.lastLocation.longitude);
        // stopFollow released the location updates: listen again. Every phone fix from now on
        // sends one control packet, through a callback that replaces any earlier one.
        LocationHelper.getInstance().startListening();
        LocationHelper.getInstance().setListener(new LocationHelper.LocationCallback() {
            @Override
            public final void onLocate(LatLng location) {
                sendFollowCommand(location);
            }
        });
        AppLog.info(TAG, "启动跟随成功,latOffset = " + latOffset + ", lngOffset = " + lngOffset);
        running = true;
        return true;
    }

    /**
     * Releasing the location manager stops further fixes. The callback set in startFollow stays in
     * LocationHelper until it is replaced.
     */
    public static void stopFollow() {
        AppLog.info(TAG, "停止跟随");
        LocationHelper.getInstance().release();
        running = false;
    }

    private static boolean isRunning() {
        return running;
    }

    private void sendFollowCommand(LatLng phoneLocation) {
        GpsStatus status = copter.getGpsStatus();
        if (status == null || phoneLocation == null) {
            return;
        }
        LatLng copterPosition = new LatLng(status.latitude, status.longitude);
        // This bearing is used as radians: it is turned into degrees with 180/PI below and with
        // radToDeg when sent.
        float phoneCopterAngle = (float) ByteUtils.calculateBearing(copterPosition, phoneLocation);
        float phoneCopterDistance = (float) ByteUtils.calculateDistance(copterPosition, phoneLocation);

        LatLng target = new LatLng(phoneLocation.latitude + latOffset, phoneLocation.longitude + lngOffset);
        double targetAngle = ByteUtils.calculateBearing(copterPosition, target);
        double targetDistance = ByteUtils.calculateDistance(copterPosition, target);
        AppLog.info(TAG, "phone: " + phoneLocation.latitude + ", " + phoneLocation.longitude
                + ", copter: " + status.latitude + ", " + status.longitude);
        float yaw = copter.getAttitude().yaw;
        // Roll and pitch are steered only while the copter's yaw, in degrees, is within 15 degrees
        // of the bearing to the phone, either way across north. Otherwise both sticks are centred
        // at 1500.
        double turn = Math.abs(phoneCopterAngle * 180 / Math.PI - yaw);
        if (Math.min(turn, 360 - turn) < 15) {
            // Deflection is 400 when the target is 15 distance units straight ahead: the
            // difference is 0, so roll is 0 and pitch is 400, which gives channel 2 a value of
            // 1100.
            int rollOut = (int) (targetDistance * Math.sin(targetAngle - yaw * Math.PI / 180) / 15 * 400);
            int pitchOut = (int) (targetDistance * Math.cos(targetAngle - yaw * Math.PI / 180) / 15 * 400);
            // Clamping scales both axes by the same factor, so the direction is kept. For example,
            // roll 600 and pitch 300 become 400 and 200.
            if (Math.abs(rollOut) > Math.abs(pitchOut)) {
                if (Math.abs(rollOut) > 400) {
                    pitchOut = pitchOut * 400 / Math.abs(rollOut);
                    rollOut = rollOut > 0 ? 400 : -400;
                }
            } else {
                if (Math.abs(pitchOut) > 400) {
                    rollOut = rollOut * 400 / Math.abs(pitchOut);
                    pitchOut = pitchOut > 0 ? 400 : -400;
                }
            }
            CopterControl.sharedRcState.channel1 = (short) (rollOut + 1500);
            // Pitch is inverted: a target ahead gives a positive pitchOut, which lowers channel 2
            // below 1500.
            CopterControl.sharedRcState.channel2 = (short) (1500 - pitchOut);
        } else {
            CopterControl.sharedRcState.channel1 = 1500;
            CopterControl.sharedRcState.channel2 = 1500;
        }

        // Throttle grows with the elevation angle from phone to copter, from 0 to 400. Altitude
        // equal to distance gives 45 degrees, so 200 and channel 3 at 1700. A zero distance with
        // positive altitude gives an infinite ratio, atan returns PI/2, and throttle is the full
        // 400. Only the upper bound is clamped.
        double throttleOut = Math.atan(copter.getHudSystem().altitude / phoneCopterDistance) / (Math.PI / 2) * 400;
        if (throttleOut > 400) {
            throttleOut = 400;
        }
        CopterControl.sharedRcState.channel3 = (short) (throttleOut + 1500);
        Connection.getInstance().send(new MobileControlPacket(CopterControl.sharedRcState,
                phoneCopterAngle * ByteUtils.radToDeg));
    }
}
