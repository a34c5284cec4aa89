/*
 * Turns phone tilt into copter stick commands. start registers accelerometer, gyroscope and
 * magnetometer listeners and creates a SensorFusion in FUSION mode. onSensorChanged passes each
 * reading to the fusion and converts its angles to degrees. When more than 50 ms have passed since
 * the last send, it applies a deadband, a vibration warning, a cutoff and a clamp, writes roll and
 * pitch into the shared RC state, and sends them with yaw. stop unregisters the listeners and
 * releases the fusion.
 */
package com.elralio.coptersdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.Log;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.packet.MobileControlPacket;

public final class TiltController implements SensorEventListener {
    private SensorManager sensorManager;
    private SensorFusion fusion;

    private float roll;
    private float pitch;
    private float yaw;

    /**
     * All limits are in degrees. tiltLimit is the tilt that gives full stick deflection of 400
     * from the 1500 centre. Both thresholds are checked after the deadband has shifted the angles.
     */
    private float tiltLimit      = 45f;
    private float vibrateThreshold = 60f;
    private float cutoffThreshold  = 85f;
    private boolean fullGain     = true;

    private long lastSendTime = 0;    // 记录上次发送数据的时间戳
    private boolean running = false;

    public void start() {
        if (CopterControl.context == null)
            throw new RuntimeException("CopterControl未初始化，请在Application#onCreate方法中调用CopterControl#init()方法");

        // Listeners are registered only while sensorManager is null, so calling start again only
        // sets running.
        if (sensorManager == null) {
            sensorManager = (SensorManager) CopterControl.context.getSystemService(Context.SENSOR_SERVICE);
            fusion = new SensorFusion();
            fusion.setMode(SensorFusion.FusionMode.FUSION);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME);
        }
        running = true;
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            if (fusion != null) {
                fusion.release();
                fusion = null;
            }
            // Clearing sensorManager lets a later start create a new fusion and register the
            // listeners again.
            sensorManager = null;
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    private void setFullGain(boolean b) {this.fullGain = b;}

    private void initSensors() {
        if (CopterControl.context == null)
            throw new RuntimeException("CopterControl未初始化，请在Application#onCreate方法中调用CopterControl#init()方法");

        if (sensorManager == null) {
            sensorManager = (SensorManager) CopterControl.context.getSystemService(Context.SENSOR_SERVICE);
            fusion = new SensorFusion();
            fusion.setMode(SensorFusion.FusionMode.FUSION);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void releaseSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            if (fusion != null) {
                fusion.release();
                fusion = null;
            }
            sensorManager = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that are still delivered after stop are dropped, because fusion is null by then.
        if (fusion == null) return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                fusion.onGyroscopeEvent(event);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                fusion.setMagneticValues(event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                fusion.setAccelerometerValues(event.values);
                // Only accelerometer events call update. Gyroscope and magnetometer events are
                // only handed to the fusion.
                fusion.update();
                break;
        }

        // 获取当前倾斜角度
        roll = (float) -(fusion.getRoll() / Math.PI * 180);
        // Fusion angles are in radians and are converted to degrees here. Roll is negated, pitch
        // is not.
        pitch = (float) (fusion.getPitch() / Math.PI * 180);

        yaw = (float) (fusion.getYaw() / Math.PI * 180);
        yaw = fusion.adjustYaw(yaw);

        // 50ms发送一次
        if (System.currentTimeMillis() - lastSendTime > 50) {
            Log.d("====", roll + "|" + pitch + "|" + yaw);
            // applyLimits overwrites roll and pitch in place, so it must run before sending. Each
            // event recomputes both from the fusion, so the adjustments never accumulate.
            applyLimits();
            sendRcOverride(); // 用于直接给飞控发送RC指令的方法
            lastSendTime = System.currentTimeMillis();
        }
    }

    private void sendRcOverride() {
        // 计算RC通道需要的值
        short r = (short) ((roll/tiltLimit) * 400);
        // Example: pitch 20 with tiltLimit 45 gives 20/45*400 = 177.8, cast to 177. At full gain
        // channel2 becomes 1500-177 = 1323. At half gain integer division gives 1500-88 = 1412.
        short p = (short) ((pitch/tiltLimit) * 400);
        if (fullGain) {
            CopterControl.sharedRcState.channel1 = (short) (1500 - r);
            CopterControl.sharedRcState.channel2 = (short) (1500 - p);
        } else {
            CopterControl.sharedRcState.channel1 = (short) (1500 - r / 2);
            CopterControl.sharedRcState.channel2 = (short) (1500 - p / 2);
        }

        // Yaw goes into the packet in degrees as returned by adjustYaw. It gets no deadband or
        // clamp.
        Connection.getInstance().send(new MobileControlPacket(CopterControl.sharedRcState, yaw));
    }

    private void applyLimits() {

        /*########## 应用死区，消除传感器回中时的不稳定 ##########*/
        roll = applyDeadband(roll);
        // The deadband comes first, so a raw 65 becomes 60, which does not exceed vibrateThreshold
        // and does not vibrate.
        pitch   = applyDeadband(pitch);

        /*########## 超过阈值时振动提示，倾角过大时归零 ##########*/
        if (Math.abs(roll) > vibrateThreshold || Math.abs(pitch) > vibrateThreshold) {
            Vibrator vibrator = (Vibrator) CopterControl.context.getSystemService(Context.VIBRATOR_SERVICE);
            // One 100 ms pulse with no repeat (-1). It fires on every send while either axis stays
            // past the threshold.
            vibrator.vibrate(new long[]{0L, 100L}, -1);
        }
        // Past the cutoff, both axes are zeroed together, which centres the sticks. With the
        // 5-degree deadband this means a raw angle above 90.
        if (Math.abs(roll) > cutoffThreshold || Math.abs(pitch) > cutoffThreshold) {
            roll = 0;
            pitch = 0;
        }

        /*########## 限幅 ##########*/
        if (Math.abs(pitch) > tiltLimit)
            pitch = pitch > 0 ? tiltLimit : -tiltLimit;
        // Clamping to ±tiltLimit keeps each channel within 1500±400 at full gain, or 1500±200 at
        // half gain.
        if (Math.abs(roll) > tiltLimit)
            roll = roll > 0 ? tiltLimit : -tiltLimit;
    }

    /**
     * Removes the first 5 degrees on each side while keeping the output continuous. For example, 3
     * becomes 0, 12 becomes 7, and -8 becomes -3.
     */
    private static float applyDeadband(float value) {
        if (Math.abs(value) <= 5.0f)
            value = 0.0f;
        else if (value > 5.0f)
            value -= 5.0f;
        else if (value < -5.0f)
            value += 5.0f;

        return value;
    }
}
