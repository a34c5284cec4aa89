/*
 * Wraps up to 125 bytes of serial data with a 16-bit type for sending. The payload is a fixed 128
 * bytes: type at 6-7, a data area from 8, and a count byte at 133.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class SerialDataPacket extends BasePacket {
    private static int msgId = 131;
    private static int payloadLength = 128;
    private static int maxDataLength = 125;

    /**
     * 	Type of serial data
     */
    private short dataType;
    /**
     * Serial data 需要传的数据
     *
     */
    private byte[] data = new byte[maxDataLength];
    /**
     * 	Serial data number of valid bytes. 数据长度
     */
    private int count;

    public SerialDataPacket(short dataType, byte[] data) {
        this.dataType = dataType;
        this.data = data;
    }

    /**
     * A packet from this constructor sends type 0 and the default 125 zero bytes, so its count
     * byte is 125.
     */
    public SerialDataPacket() {
    }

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

    }

    @Override
    public final void encode(byte[] payload) {
        // 填充 2字节的数据类型
        byte[] dataTypeBytes = ByteUtils.shortToBytes(dataType);
        payload[6] = dataTypeBytes[0];
        payload[7] = dataTypeBytes[1];
        // 填充数据，再在125字节的数据区之后写入一个字节的计数
        System.arraycopy(data, 0, payload, 8, data.length);
        payload[8 + maxDataLength] = (byte)data.length;

    }
}
