/*
 * Builds the message with id 70 that overrides the first eight radio channels with values from a
 * ChannelValues object. encode puts the channels in two-byte slots from index 6 to 21 and the
 * target ids at 22 and 23, filling the 18-byte payload. decode reads nothing.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.ChannelValues;
import com.elralio.coptersdk.util.ByteUtils;

public final class RCChannelOverridePacket extends BasePacket {

    private static int MSG_ID = 70;

    private static int PAYLOAD_LENGTH = 18;
    @Override
    public final int getMsgId() {
        return MSG_ID;
    }

    @Override
    public final int getPayloadLength() {
        return PAYLOAD_LENGTH;
    }

    @Override
    public final void decode(byte[] buffer) {

    }

    @Override
    public final void encode(byte[] buffer) {
        // channels is set only by the argument constructor; after the no-argument one it is null
        // and this line throws NullPointerException. Each slot takes its two bytes in the order
        // shortToBytes returns them.
        byte[] bytes = ByteUtils.shortToBytes(channels.channel1);
        buffer[6] = bytes[0];
        buffer[7] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel2);
        buffer[8] = bytes[0];
        buffer[9] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel3);
        buffer[10] = bytes[0];
        buffer[11] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel4);
        buffer[12] = bytes[0];
        buffer[13] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel5);
        buffer[14] = bytes[0];
        buffer[15] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel6);
        buffer[16] = bytes[0];
        buffer[17] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel7);
        buffer[18] = bytes[0];
        buffer[19] = bytes[1];
        bytes = ByteUtils.shortToBytes(channels.channel8);
        buffer[20] = bytes[0];
        buffer[21] = bytes[1];
        buffer[22] = (byte) targetSystem;
        buffer[23] = (byte) targetComponent;
    }

    /**
     * The object is kept by reference, so changes made to it before encode are included in what is
     * sent.
     */
    public RCChannelOverridePacket(ChannelValues channels) {
        this.channels = channels;
    }

    public RCChannelOverridePacket(){}

    private ChannelValues channels;

    private int targetSystem = targetSystemId;
    private int targetComponent = targetComponentId;

    @Override
    public final String toString() {
        return "RCChannelOverridePacket{" +
                "channel=" + channels +
                '}';
    }
}
