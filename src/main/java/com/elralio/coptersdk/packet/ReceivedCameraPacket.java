/*
 * Decodes the camera reply with id 182 into sequence, length, command and response bytes plus a
 * data tail of variable length.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class ReceivedCameraPacket extends BasePacket {
    private static int MSG_ID = 182;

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
        seq = buffer[6];
        length = buffer[7];
        command = buffer[8];
        response = buffer[9];
        // length is a signed byte, so values above 127 read as negative and go to the empty-data
        // branch.
        if (length > 1) {
            // The count is length minus one, capped by the bytes left from index 9 and never below
            // zero; with a length of 4 and a 30-byte buffer it copies indexes 9 to 11, starting at
            // the response byte.
            int count = Math.max(0, Math.min(length - 1, buffer.length - 9));
            data = new byte[count];
            System.arraycopy(buffer, 9, data, 0, count);
        } else {
            data = new byte[0];
        }
    }

    @Override
    public final void encode(byte[] buffer) {

    }

    private byte seq;
    public byte length;
    public byte command;
    public byte response;
    private byte[] data;

    @Override
    public String toString() {
        return "ReceivedCameraPacket{" +
                "seq=" + seq +
                ", length=" + length +
                ", command=" + command +
                ", response=" + response +
                ", data=" + ByteUtils.bytesToDelimitedString(data) +
                '}';
    }
}
