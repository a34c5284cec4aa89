/*
 * Decodes a mission acknowledgement, keeping only the result.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.MissionAckResult;

public class MissionAckPacket extends BasePacket {
    private static int msgId = 47;
    private static int payloadLength = 3;

    /**
     * 任务航点执行结果
     */
    public int result;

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
        // Byte 8 is the third and last payload byte. It indexes MissionAckResult.values(), so a
        // value outside that range throws.
        result = MissionAckResult.values()[payload[8] & 0xff];
    }

    @Override
    public final void encode(byte[] payload) {

    }

}
