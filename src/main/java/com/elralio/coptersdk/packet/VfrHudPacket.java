package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class VfrHudPacket extends BasePacket {
    private static int msgId = 74;
    private static int payloadLength = 20;

    /**
     * Current heading in compass unit (deg 0..360)
     */
    public float heading;
    private float throttle;

    /**
     * Current ground speed (m/s)
     */
    public float groundspeed;

    private float heightAgl;
    /**
     * Current altitude (MSL), in meters.
     */
    public int altitude;
    /**
     * Current climb rate
     */
    public int climbRate;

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
        heightAgl = ByteUtils.bytesToFloat(payload, 6);
        groundspeed = ByteUtils.bytesToFloat(payload, 10);
        heading = ByteUtils.bytesToFloat(payload, 14);
        throttle = ByteUtils.bytesToFloat(payload, 18);
        altitude = ByteUtils.bytesToShort(payload, 22);
        climbRate = ByteUtils.bytesToShort(payload, 24);
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
