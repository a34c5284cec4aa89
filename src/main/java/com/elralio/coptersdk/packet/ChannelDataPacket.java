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
        channe1 = (short) ByteUtils.bytesToShort(buffer, 10);
        channe2 = (short) ByteUtils.bytesToShort(buffer, 12);
        channe3 = (short) ByteUtils.bytesToShort(buffer, 14);
        channe4 = (short) ByteUtils.bytesToShort(buffer, 16);
        channe5 = (short) ByteUtils.bytesToShort(buffer, 18);
        channe6 = (short) ByteUtils.bytesToShort(buffer, 20);
        channe7 = (short) ByteUtils.bytesToShort(buffer, 22);
        channe8 = (short) ByteUtils.bytesToShort(buffer, 24);
        channe9 = (short) ByteUtils.bytesToShort(buffer, 26);
    }

    @Override
    public final void encode(byte[] buffer) {
    }

    private int    timestamp;
    private short  channe1;
    private short  channe2;
    private short  channe3;
    private short  channe4;
    private short  channe5;
    private short  channe6;
    private short  channe7;
    private short  channe8;
    private short  channe9;


}
