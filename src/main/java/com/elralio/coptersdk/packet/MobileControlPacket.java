/*
 * Builds a custom control message carrying a yaw value, an altitude and eight channel values. It
 * is addressed to the target ids copied from the shared BasePacket statics when the object is
 * built. pack() calls encode, which lays out 4 + 4 + 8 x 2 + 2 = 26 bytes, matching payloadLength.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.ChannelValues;
import com.elralio.coptersdk.util.ByteUtils;

public final class MobileControlPacket extends BasePacket {
    private static int msgId = 200;
    private static int payloadLength = 26;

    private float yaw;
    private float altitude = 0f;
    private ChannelValues channel;
    private int targetSystem = targetSystemId;
    private int targetComponent = targetComponentId;

    /**
     * Leaves channel null. encode dereferences channel, and only constructors assign it, so pack()
     * needs a packet built with ChannelValues.
     */
    public MobileControlPacket() {
    }

    private MobileControlPacket(ChannelValues channels, float yaw, float alt) {
        this.channel = channels;
        this.yaw = yaw;
        this.altitude = alt;
    }

    /**
     * Through this public constructor, altitude is always sent as 0.
     */
    public MobileControlPacket(ChannelValues channelValues, float yaw) {
        this(channelValues, yaw, 0);
    }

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

    }

    @Override
    public final void encode(byte[] payload) {
        // yaw goes at 6-9 and altitude at 10-13. channel1 to channel8 follow as 16-bit values from
        // 14 to 29.
        byte[] yawBytes = ByteUtils.floatToBytes(yaw);
        System.arraycopy(yawBytes, 0, payload, 6, 4);

        byte[] altitudeBytes = ByteUtils.floatToBytes(altitude);
        System.arraycopy(altitudeBytes, 0, payload, 10, 4);

        byte[] channel1Bytes = ByteUtils.shortToBytes(channel.channel1);
        payload[14] = channel1Bytes[0];
        payload[15] = channel1Bytes[1];

        byte[] channel2Bytes = ByteUtils.shortToBytes(channel.channel2);
        payload[16] = channel2Bytes[0];
        payload[17] = channel2Bytes[1];

        byte[] channel3Bytes = ByteUtils.shortToBytes(channel.channel3);
        payload[18] = channel3Bytes[0];
        payload[19] = channel3Bytes[1];

        byte[] channel4Bytes = ByteUtils.shortToBytes(channel.channel4);
        payload[20] = channel4Bytes[0];
        payload[21] = channel4Bytes[1];

        byte[] channel5Bytes = ByteUtils.shortToBytes(channel.channel5);
        payload[22] = channel5Bytes[0];
        payload[23] = channel5Bytes[1];

        byte[] channel6Bytes = ByteUtils.shortToBytes(channel.channel6);
        payload[24] = channel6Bytes[0];
        payload[25] = channel6Bytes[1];

        byte[] channel7Bytes = ByteUtils.shortToBytes(channel.channel7);
        payload[26] = channel7Bytes[0];
        payload[27] = channel7Bytes[1];

        byte[] channel8Bytes = ByteUtils.shortToBytes(channel.channel8);
        payload[28] = channel8Bytes[0];
        payload[29] = channel8Bytes[1];

        // The target ids close the payload at 30 and 31, and the CRC follows at 32-33.
        payload[30] = (byte) targetSystem;
        payload[31] = (byte) targetComponent;
    }

    /**
     * Lists the fields for logging, and channel prints through its own toString.
     */
    @Override
    public final String toString() {
        return "MobileControlPacket{" +
                "yaw=" + yaw +
                ", alt=" + altitude +
                ", channel=" + channel +
                ", targetSystem=" + targetSystem +
                ", targetComponent=" + targetComponent +
                '}';
    }
}
