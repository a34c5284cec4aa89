/*
 * Builds the message with id 20 that requests a single parameter identified by its name; decode
 * reads nothing.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.CopterParameter;
import com.elralio.coptersdk.util.ByteUtils;

public final class ParamNamePacket extends BasePacket {
    private static int MSG_ID = 20;

    private static int PAYLOAD_LENGTH = 20;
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
        // paramIndex stays -1 because no member here sets it, so the request relies on the name
        // copied from index 10.
        byte[] bytes = ByteUtils.shortToBytes(paramIndex);
        buffer[6] = bytes[0];
        buffer[7] = bytes[1];
        buffer[8] = (byte) targetSystem;
        buffer[9] = (byte) targetComponent;
        System.arraycopy(paramName, 0, buffer, 10, paramName.length);
    }
    public ParamNamePacket(CopterParameter param){
        // Takes the enum constant's name in the default charset; the no-argument constructor keeps
        // a 16-byte zero name instead.
        paramName = param.name().getBytes();
    }

    public ParamNamePacket() {
    }

    private short paramIndex = -1;
    private int targetSystem = targetSystemId;
    private int targetComponent = targetComponentId;
    private byte[] paramName = new byte[16];
}
