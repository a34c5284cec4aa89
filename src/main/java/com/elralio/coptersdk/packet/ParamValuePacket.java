/*
 * Decodes the message with id 22, which reports one parameter's float value, the parameter count,
 * its index and its 16-byte name.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class ParamValuePacket extends BasePacket {

    private static int MSG_ID = 22;

    private static int PAYLOAD_LENGTH = 25;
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
        // Fields come from indexes 6, 10, 12 and 14 to 29; index 30, the last byte of the 25-byte
        // payload, is not read.
        this.paramValue = ByteUtils.bytesToFloat(buffer, 6);
        this.paramCount = (short) ByteUtils.bytesToShort(buffer, 10);
        this.paramIndex = (short) ByteUtils.bytesToShort(buffer, 12);
        // The same paramId array is overwritten on each decode, and PacketDecoder reuses one
        // instance per type, so a reference to it that is kept will change with the next message.
        System.arraycopy(buffer, 14, this.paramId, 0, 16);
    }

    @Override
    public final void encode(byte[] buffer) {
    }

    public float paramValue;
    private short paramCount;
    private short paramIndex;
    public byte[] paramId = new byte[16];
    private int reserved;


    @Override
    public String toString() {
        return "ParamValuePacket{" +
                "paramValue=" + paramValue +
                ", paramID=" + new String(paramId).trim() +
                '}';
    }
}
