/*
 * Decodes a raw IMU message into nine 16-bit readings: three axes each of acceleration, angular
 * rate and magnetic field, kept in private fields.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class ImuRawPacket extends BasePacket {
    private static int msgId = 27;
    private static int payloadLength = 26;

    private long timeUsec;

    /**
     *  在体坐标系中X轴加速度
     */
    private short xacc;
    /**
     * 在体坐标系中Y轴加速度
     */
    private short yacc;
    /**
     * 在体坐标系中Z轴加速度
     */
    private short zacc;

    /**
     * 在体坐标系中X轴的角速度
     */
    private short xgyro;
    /**
     *  在体坐标系中Y轴的角速度
     */
    private short ygyro;
    /**
     * 在体坐标系中Z轴的角速度
     */
    private short zgyro;

    /**
     * 在体坐标系中X轴磁场强度
     */
    private short xmag;
    /**
     * 在体坐标系中Y轴的磁场强度
     */
    private short ymag;
    /**
     *  在体坐标系中Z轴的磁场强度
     */
    private short zmag;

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
        // Readings start at offset 14, two bytes each, in x, y, z order for accel, then gyro, then
        // mag. Bytes 6-13 are not read, and zmag ends at 31, the last byte of the 26-byte payload.
        // The short cast keeps the low 16 bits of what bytesToShort returns.
        xacc = (short) ByteUtils.bytesToShort(payload, 14);
        yacc = (short) ByteUtils.bytesToShort(payload, 16);
        zacc = (short) ByteUtils.bytesToShort(payload, 18);

        // gyro
        xgyro = (short) ByteUtils.bytesToShort(payload, 20);
        ygyro = (short) ByteUtils.bytesToShort(payload, 22);
        zgyro = (short) ByteUtils.bytesToShort(payload, 24);

        // mag
        xmag = (short) ByteUtils.bytesToShort(payload, 26);
        ymag = (short) ByteUtils.bytesToShort(payload, 28);
        zmag = (short) ByteUtils.bytesToShort(payload, 30);

    }

    @Override
    public final void encode(byte[] payload) {

    }
}
