/*
 * Decodes an incoming message with id 116 into nine 16-bit channel values held in private fields,
 * and encoding writes nothing. As in the encoders here, the payload starts at index 6, right after
 * the header byte that PacketDecoder reads as the message id.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class ChannelDataPacket extends BasePacket {
    private static int MSG_ID = 116;

    private static int PAYLOAD_LENGTH = 22;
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
        // Bytes 6 to 9 are skipped. The nine channels fill consecutive two-byte slots from index
        // 10, so channel9 at 26 ends at index 27, the last byte of the 22-byte payload.
        channel1 = (short) ByteUtils.bytesToShort(buffer, 10);
        channel2 = (short) ByteUtils.bytesToShort(buffer, 12);
        channel3 = (short) ByteUtils.bytesToShort(buffer, 14);
        channel4 = (short) ByteUtils.bytesToShort(buffer, 16);
        channel5 = (short) ByteUtils.bytesToShort(buffer, 18);
        channel6 = (short) ByteUtils.bytesToShort(buffer, 20);
        channel7 = (short) ByteUtils.bytesToShort(buffer, 22);
        channel8 = (short) ByteUtils.bytesToShort(buffer, 24);
        channel9 = (short) ByteUtils.bytesToShort(buffer, 26);
    }

    @Override
    public final void encode(byte[] buffer) {
    }

    private int    timestamp;
    private short  channel1;
    private short  channel2;
    private short  channel3;
    private short  channel4;
    private short  channel5;
    private short  channel6;
    private short  channel7;
    private short  channel8;
    private short  channel9;


}
