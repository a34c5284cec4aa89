package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class SensorOffsetsPacket extends BasePacket {
    private static int msgId = 150;
    private static int payloadLength = 42;

    private int sensors;

    /**
     * X axis gyro offset
     */
    private float gyroX;
    /**
     * Y axis gyro offset
     */
    private float gyroY;
    /**
     * Z axis gyro offset
     */
    private float gyroZ;

    /**
     * X axis offset accelerometer
     */
    private float accelX;
    /**
     * Y axis offset accelerometer
     */
    private float accelY;
    /**
     * Z axis offset accelerometer
     */
    private float accelZ;

    /**
     * Magnetometer X axis offset
     */
    private short magX;
    /**
     * Magnetometer Y axis offset
     */
    private short magY;
    /**
     * Magnetometer Z axis offset
     */
    private short magZ;

    private float pressure;

    private int status;

    @Override
    public final int getMsgId() {
        return msgId;
    }

    @Override
    public final int getPayloadLength() {
        return payloadLength;
    }

    @Override
    public final void decode(byte[] payload) {
        pressure = ByteUtils.bytesToFloat(payload, 6);
        sensors = ByteUtils.bytesToIntSecond(payload, 10);
        status = ByteUtils.bytesToIntSecond(payload, 14);
        gyroX = ByteUtils.bytesToFloat(payload, 18);
        gyroY = ByteUtils.bytesToFloat(payload, 22);
        gyroZ = ByteUtils.bytesToFloat(payload, 26);
        accelX = ByteUtils.bytesToFloat(payload, 30);
        accelY = ByteUtils.bytesToFloat(payload, 34);
        accelZ = ByteUtils.bytesToFloat(payload, 38);
        magX = (short) ByteUtils.bytesToUnsignedShort(payload, 42);
        magY = (short) ByteUtils.bytesToUnsignedShort(payload, 44);
        magZ = (short) ByteUtils.bytesToUnsignedShort(payload, 46);
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
