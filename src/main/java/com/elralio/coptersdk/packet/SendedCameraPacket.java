/*
 * Builds the camera command with id 183; encode writes the sequence, length, command, an ack flag
 * and six data bytes into indexes 6 to 15, the 10-byte payload.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class SendedCameraPacket extends BasePacket {
    private static int MSG_ID = 183;

    private static int PAYLOAD_LENGTH = 10;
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
        buffer[6] = seq;
        buffer[7] = length;
        buffer[8] = command;
        buffer[9] = (byte) (ack ? 1 : 0);
        // data is public and can be replaced, but it must hold at least six bytes or arraycopy
        // throws.
        System.arraycopy(data, 0, buffer, 10, 6);
    }
    public SendedCameraPacket() {}

    public SendedCameraPacket(int seq, int length, int command)
    {
        // Each argument is cut down to its low byte, so 300 becomes 44.
        this.seq = (byte) seq;
        this.length = (byte) length;
        this.command = (byte) command;
    }

    /**
     * Shared by every instance; nothing in this class reads or changes it.
     */
    public static int sequenceCounter = 0;

    private byte seq = 0;
    private byte length;
    private byte command;
    private boolean ack = true;
    /**
     * Starts as six zero bytes, which encode sends unless the caller fills them in.
     */
    public byte[] data = new byte[6];

    @Override
    public final String toString() {
        return "SendedCameraPacket{" +
                "seq=" + seq +
                ", length=" + length +
                ", command=" + command +
                ", ack=" + ack +
                ", data=" + ByteUtils.bytesToDelimitedString(data) +
                '}';
    }
}
