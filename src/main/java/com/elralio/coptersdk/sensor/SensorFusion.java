package com.elralio.coptersdk.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * 传感器融合：陀螺仪积分得到的姿态与重力、地磁得到的姿态做互补滤波。角度为弧度，约定同
 * SensorManager.getOrientation：方位角(yaw)、俯仰(pitch)、横滚(roll)
 */
public final class SensorFusion {

    public enum FusionMode {
        FUSION
    }

    private static final float NS2S = 1.0f / 1000000000.0f;

    /**
     * Share of the gyroscope attitude in each blend; the rest comes from gravity and the magnetic
     * field, which pulls the drift of the integration back.
     */
    private static final float GYRO_WEIGHT = 0.98f;

    private FusionMode mode;
    private float[] accelerometer;
    private float[] magnetic;

    /**
     * Rotation from the phone's axes to the world's, integrated from the gyroscope. Null until the
     * first update has an attitude from gravity and the magnetic field.
     */
    private float[] gyroMatrix;
    private long gyroTimestamp;

    /**
     * Fused yaw, pitch and roll.
     */
    private final float[] orientation = new float[3];

    public void setMode(FusionMode mode) {
        this.mode = mode;
    }

    public void setAccelerometerValues(float[] values) {
        accelerometer = values.clone();
    }

    public void setMagneticValues(float[] values) {
        magnetic = values.clone();
    }

    /**
     * Turns the integrated attitude by the angular rate over the time since the last event.
     */
    public void onGyroscopeEvent(SensorEvent event) {
        if (gyroMatrix != null && gyroTimestamp != 0) {
            float dt = (event.timestamp - gyroTimestamp) * NS2S;
            float x = event.values[0], y = event.values[1], z = event.values[2];
            float omega = (float) Math.sqrt(x * x + y * y + z * z);
            if (omega > 1e-6f) {
                float half = omega * dt / 2;
                float s = (float) Math.sin(half) / omega;
                float[] delta = new float[9];
                SensorManager.getRotationMatrixFromVector(delta,
                        new float[]{x * s, y * s, z * s, (float) Math.cos(half)});
                gyroMatrix = multiply(gyroMatrix, delta);
            }
        }
        gyroTimestamp = event.timestamp;
    }

    /**
     * Blends the gyroscope attitude with the one from gravity and the magnetic field; the first
     * call takes the latter as it is.
     */
    public void update() {
        if (accelerometer == null || magnetic == null) {
            return;
        }
        float[] rotation = new float[9];
        if (!SensorManager.getRotationMatrix(rotation, null, accelerometer, magnetic)) {
            return;
        }
        float[] accMag = SensorManager.getOrientation(rotation, new float[3]);
        if (gyroMatrix == null) {
            System.arraycopy(accMag, 0, orientation, 0, 3);
        } else {
            float[] gyro = SensorManager.getOrientation(gyroMatrix, new float[3]);
            for (int i = 0; i < 3; i++) {
                orientation[i] = blend(gyro[i], accMag[i]);
            }
        }
        gyroMatrix = rotationMatrix(orientation);
    }

    public float getRoll() {
        return orientation[2];
    }

    public float getPitch() {
        return orientation[1];
    }

    public float getYaw() {
        return orientation[0];
    }

    /**
     * 航向角换算到 0..360 度
     */
    public float adjustYaw(float degrees) {
        float yaw = degrees % 360;
        return yaw < 0 ? yaw + 360 : yaw;
    }

    public void release() {
        accelerometer = null;
        magnetic = null;
        gyroMatrix = null;
        gyroTimestamp = 0;
    }

    /**
     * Weighted mean of two angles, taken the short way round ±π.
     */
    private static float blend(float gyro, float accMag) {
        if (accMag - gyro > Math.PI) {
            accMag -= 2 * Math.PI;
        } else if (gyro - accMag > Math.PI) {
            accMag += 2 * Math.PI;
        }
        double angle = GYRO_WEIGHT * gyro + (1 - GYRO_WEIGHT) * accMag;
        return (float) Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * The rotation matrix from which SensorManager.getOrientation gives back these angles.
     */
    private static float[] rotationMatrix(float[] o) {
        float sa = (float) Math.sin(o[0]), ca = (float) Math.cos(o[0]);
        float sp = (float) Math.sin(o[1]), cp = (float) Math.cos(o[1]);
        float sr = (float) Math.sin(o[2]), cr = (float) Math.cos(o[2]);
        return new float[]{
                ca * cr - sa * sp * sr, sa * cp, ca * sr + sa * sp * cr,
                -sa * cr - ca * sp * sr, ca * cp, -sa * sr + ca * sp * cr,
                -cp * sr, -sp, cp * cr};
    }

    private static float[] multiply(float[] a, float[] b) {
        float[] result = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    result[row * 3 + col] += a[row * 3 + k] * b[k * 3 + col];
                }
            }
        }
        return result;
    }
}
