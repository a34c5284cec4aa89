/*
 * Decodes a heads-up-display message into altitude, ground speed, heading and throttle for
 * callers. Height and climb rate are kept privately.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class VfrHudPacket extends BasePacket {
    private static int msgId = 74;
    private static int payloadLength = 20;

    /**
     * Current altitude (MSL), in meters.
     */
    public float altitude;
    private float climbRate;

    /**
     * Current ground speed (m/s)
     */
    public float groundspeed;

    private float heightAgl;
    /**
     * Current heading in compass unit (deg 0..360)
     */
    public int heading;
    /**
     * Current throttle, in percent
     */
    public int throttle;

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
        // The wire order differs from the field order: the four floats at 6, 10, 14 and 18 are
        // height, ground speed, altitude and climb rate.
        heightAgl = ByteUtils.bytesToFloat(payload, 6);
        groundspeed = ByteUtils.bytesToFloat(payload, 10);
        altitude = ByteUtils.bytesToFloat(payload, 14);
        climbRate = ByteUtils.bytesToFloat(payload, 18);
        // heading and throttle are 16-bit values at 22 and 24, which ends the 20-byte payload at
        // 25.
        heading = ByteUtils.bytesToShort(payload, 22);
        throttle = ByteUtils.bytesToShort(payload, 24);
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
