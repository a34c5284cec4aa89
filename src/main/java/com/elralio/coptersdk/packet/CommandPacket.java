/*
 * Builds an outgoing message with id 66 that asks for a data stream at a given rate; decode reads
 * nothing, so the class is only used for sending.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.DataStream;
import com.elralio.coptersdk.bean.StreamRate;

public final class CommandPacket extends BasePacket {
    private static int MSG_ID = 66;

    private static int PAYLOAD_LENGTH = 6;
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
        // rate and stream must be set before encoding or this throws NullPointerException; the
        // rate is written low byte first, so a rate of 300 writes 44 and then 1.
        buffer[6] = (byte) this.rate.getRate();
        buffer[7] = (byte) (this.rate.getRate() >> 8);
        buffer[8] = (byte) targetSystem;
        buffer[9] = (byte) targetComponent;
        buffer[10] = (byte) stream.getCode();
        buffer[11] = (byte) startStop;
    }

    public StreamRate rate;
    private int targetSystem = targetSystemId;
    private int targetComponent = targetComponentId;
    public DataStream stream;
    public int startStop;

}
