/*
 * Decodes a command acknowledgement. The 4-byte payload holds the acknowledged command code, a
 * result byte and a sequence byte, and toString prints all three.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.util.ByteUtils;

public class CommandAckPacket extends BasePacket {
    private static int msgId = 77;
    private static int payloadLength = 4;

    /**
     * Command ID, as defined by MAV_CMD enum.
     */
    public MavCommand command;


    /**
     * 序列号
     */
    private int seq;
    /**
     * 命令结果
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
        // The 16-bit code at offsets 6-7 is mapped back to a MavCommand through fromCode.
        command = MavCommand.fromCode(ByteUtils.bytesToShort(payload, 6));
        // Both single bytes are masked with 0xFF, so values 128-255 stay positive instead of
        // turning negative.
        result = payload[8] & 0xFF;
        seq = payload[9] & 0xFF;
    }

    @Override
    public final void encode(byte[] payload) {

    }

    @Override
    public String toString() {
        return "CommandAckPacket{" +
                "command=" + command +
                ", result=" + result +
                ", seq=" + seq +
                '}';
    }


}
