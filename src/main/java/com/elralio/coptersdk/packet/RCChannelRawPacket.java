/*
 * Decodes the message with id 35, which carries eight raw channel values and a signal-strength
 * byte; encode writes nothing.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.ChannelValues;
import com.elralio.coptersdk.util.ByteUtils;

public class RCChannelRawPacket extends BasePacket {
    private static int MSG_ID = 35;

    private static int PAYLOAD_LENGTH = 22;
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
        // A new ChannelValues is made on every decode, so a channel object already handed out
        // stays unchanged even though PacketDecoder reuses this packet instance.
        channel = new ChannelValues();
        // Bytes 6 to 9 and index 26 are skipped; the channels take two-byte slots from index 10 to
        // 25.
        channel.channel1 = (short) ByteUtils.bytesToShort(buffer, 10);
        channel.channel2 = (short) ByteUtils.bytesToShort(buffer, 12);
        channel.channel3 = (short) ByteUtils.bytesToShort(buffer, 14);
        channel.channel4 = (short) ByteUtils.bytesToShort(buffer, 16);
        channel.channel5 = (short) ByteUtils.bytesToShort(buffer, 18);
        channel.channel6 = (short) ByteUtils.bytesToShort(buffer, 20);
        channel.channel7 = (short) ByteUtils.bytesToShort(buffer, 22);
        channel.channel8 = (short) ByteUtils.bytesToShort(buffer, 24);
        // The mask reads the byte as unsigned, so a stored byte of -56 gives an rssi of 200
        // instead of a negative value.
        rssi = buffer[27] & 0xFF;
    }

    @Override
    public final void encode(byte[] buffer) {
    }

    private long timestamp;

    public ChannelValues channel;

    private int reserved;
    private int rssi;

    @Override
    public String toString() {
        return "RCChannelRawPacket{" +
                "channel=" + channel +
                ", rssi=" + rssi +
                '}';
    }
}
