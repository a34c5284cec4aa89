/*
 * Asks for the mission item at index seq. encode writes the index and the target ids captured when
 * the object is built, and decode reads only the index.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

/**
 * 任务请求数据包
 */
public class MissionRequestPacket extends BasePacket {
    private static int msgId = 40;

    private static int payloadLength = 4;

    /**
     * 任务序号，任务是从0开始算的，最大的序号值是(任务数量-1)
     */
    public short seq;

    /**
     * 目标系统，默认取 {@link BasePacket#targetSystemId}
     */
    private int targetSystem = targetSystemId;

    /**
     * 目标组件，默认取 {@link BasePacket#targetComponentId}
     */
    private int targetComponent = targetComponentId;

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
        seq = (short) ByteUtils.bytesToShort(payload, 6);
    }

    @Override
    public final void encode(byte[] payload) {
        // Payload: seq at 6-7, target system at 8, target component at 9. Valid seq runs from 0 to
        // count - 1, for example 0-4 for five items.
        byte[] bytes = ByteUtils.shortToBytes(seq);
        payload[6] = bytes[0];
        payload[7] = bytes[1];

        payload[8] = (byte) targetSystem;
        payload[9] = (byte) targetComponent;

    }
}
