/*
 * Carries the pairing message with id 201: encoding sends only the pair byte, while decoding also
 * reads two identifiers back from the reply.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class PairSetPacket extends BasePacket {
    private static int MSG_ID = 201;

    private static int PAYLOAD_LENGTH = 9;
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
        pair = buffer[6];
        // The identifiers start at offsets 7 and 11, four bytes apart, so the reply fills indexes
        // 6 to 14, which matches the 9-byte payload.
        txId = ByteUtils.bytesToIntSecond(buffer, 7);
        rxId = ByteUtils.bytesToIntSecond(buffer, 11);
    }

    @Override
    public final void encode(byte[] buffer) {
        // Only pair is written; txId and rxId are only filled from received messages.
        buffer[6] = pair;
    }
    public PairSetPacket(){}

    public PairSetPacket(byte pair){
        this.pair = pair;
    }

    private byte pair;
    private int txId;
    private int rxId;

    @Override
    public String toString() {
        return "PairSetPacket{" +
                "pair=" + pair +
                ", TxID=" + txId +
                ", RxID=" + rxId +
                '}';
    }
}
