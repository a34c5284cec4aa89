/*
 * Builds the request for the vehicle's mission item list. Its 2-byte payload is padding only.
 */
package com.elralio.coptersdk.packet;

/**
 * 请求条目列表
 */
public final class MissionRequestListPacket extends BasePacket {

    private static int msgId = 43;

    private static int payloadLength = 2;

    private int padding1;

    private int padding2;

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
        // Both padding fields stay 0, because nothing in the class assigns them.
        payload[6] = (byte) padding1;
        payload[7] = (byte) padding2;
    }
}
