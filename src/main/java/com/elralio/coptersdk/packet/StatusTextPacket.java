/*
 * Decodes a status text message by copying its text bytes into data.
 */
package com.elralio.coptersdk.packet;

public final class StatusTextPacket extends BasePacket {
    private static int msgId = 253;
    private static int payloadLength = 51;

    private int index;
    /**
     * Status text message.
     */
    private byte[] data;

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
        data = new byte[50];
        // Copies 50 bytes, from offset 7 up to 56, the last byte of the 51-byte payload. Byte 6 is
        // skipped.
        System.arraycopy(payload, 7, data, 0, data.length);
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
