/*
 * Decodes an attitude message into roll, pitch and yaw in degrees, which callers read from the
 * public fields.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class AttitudePacket extends BasePacket {
    private static int msgId = 30;
    private static int payloadLength = 28;

    public float roll;
    public float pitch;
    public float yaw;

    /**
     * 横滚速度
     */
    private float rollSpeed;
    /**
     * 俯仰速度
     */
    private float pitchSpeed;
    private float yawSpeed;

    private long timeBoot;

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
        // Each angle is a four-byte float, at offsets 10, 14 and 18. Each is converted from
        // radians by the radToDeg factor.
        roll = ByteUtils.bytesToFloat(payload, 10) * ByteUtils.radToDeg;
        pitch = ByteUtils.bytesToFloat(payload, 14) * ByteUtils.radToDeg;
        yaw = ByteUtils.bytesToFloat(payload, 18) * ByteUtils.radToDeg;
        // Moves yaw from a signed range into 0..360. For example, -90 becomes 270, while 0 and
        // positive values are kept.
        yaw = yaw < 0 ? (360 + yaw) : yaw;
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
