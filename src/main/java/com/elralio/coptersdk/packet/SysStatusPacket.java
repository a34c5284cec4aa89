/*
 * Decodes a system status message into sensor health bits, a distance value and a battery
 * percentage for callers, plus several private counters.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public class SysStatusPacket extends BasePacket {

    /**
     * Distance, as getDistance reports it
     */
    public int distance;

    /**
     * Battery remaining, in percent
     */
    public int fuelPercent;
    private static int msgId = 1;
    private static int payloadLength = 31;

    private int sensorsPresent;
    private int sensorsEnabled;
    private int sensorsHealth;
    private int dropRate;

    private int errors;
    private int errorCount;
    private int voltageCells;
    private int temperature;

    /**
     * Sensor health bits
     */
    public long sensorHealthBits;


    private long timestamp;
    private long uptime;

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
        // The 32-bit value at offset 14 is stored in a long. Bytes 6-13 and 16-19 are not read.
        sensorHealthBits = ByteUtils.bytesToInt(payload, 14);
        sensorsPresent = ByteUtils.bytesToShort(payload, 20);
        sensorsEnabled = ByteUtils.bytesToShort(payload, 22);
        sensorsHealth = ByteUtils.bytesToShort(payload, 24);
        errors = ByteUtils.bytesToShort(payload, 26);
        errorCount = ByteUtils.bytesToShort(payload, 28);
        // Six 16-bit values run from 20 to 31 in declaration order, with distance at 30-31.
        distance = ByteUtils.bytesToShort(payload, 30);
        // Byte 36 is the last of the 31-byte payload (6 + 31 - 1). It is masked to 0-255.
        fuelPercent = payload[36] & 0xFF;
    }

    @Override
    public final void encode(byte[] payload) {

    }
}
