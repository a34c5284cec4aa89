/*
 * Builds the message with id 23 that sets one named parameter to a float value; decode reads
 * nothing.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.CopterParameter;
import com.elralio.coptersdk.util.ByteUtils;

public final class ParamFloatPacket extends BasePacket {
    private static int MSG_ID = 23;

    private static int PAYLOAD_LENGTH = 23;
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
        // Layout: the value in bytes 6 to 9, the target ids at 10 and 11, the name from index 12,
        // and the value type at 28, which ends the 23-byte payload.
        System.arraycopy(ByteUtils.floatToBytes(paramValue), 0, buffer, 6, 4);
        buffer[10] = (byte) targetSystem;
        buffer[11] = (byte) targetComponent;
        System.arraycopy(paramName, 0, buffer, 12, paramName.length);
        buffer[28] = (byte) valueType;
    }

    public ParamFloatPacket(CopterParameter param, float value){
        // The enum constant's name, encoded in the platform default charset, replaces the 16-byte
        // zero array, so the copy in encode uses the name's own length.
        paramName = param.name().getBytes();
        this.paramValue = value;
    }
    public ParamFloatPacket() {
    }

    private float paramValue;
    private int targetSystem = targetSystemId;
    private int targetComponent = targetComponentId;
    private byte[] paramName = new byte[16];
    private int valueType = 4;
}
