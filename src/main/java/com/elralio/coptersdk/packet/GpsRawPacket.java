/*
 * Decodes a raw GPS message into latitude, longitude and satellite count, the only public fields
 * it fills.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class GpsRawPacket extends BasePacket {

    public long latitude = 0;

    public long longitude = 0;

    private static int msgId = 24;
    private static int payloadLength = 30;

    private int fieldA;
    private int fieldB;
    private int fieldC;

    private long timeBoot;

    private int sensorCount;

    /**
     * 索引，不是系统编号。
     */
    private int index;

    private long uptime;
    public int satellites = 0;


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
        // Latitude and longitude are signed 32-bit values at offsets 14 and 18, widened to long.
        // Bytes 6-13 are skipped.
        latitude = ByteUtils.bytesToInt(payload, 14);
        longitude = ByteUtils.bytesToInt(payload, 18);
        // Offset 35 is the last byte of the 30-byte payload (6 + 30 - 1). The mask keeps the value
        // in 0-255.
        satellites = payload[35] & 0xff;
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
