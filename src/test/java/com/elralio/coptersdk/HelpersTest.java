/*
 * Checks the static helpers without a rig: little-endian conversion in ByteUtils, distance and
 * bearing between LatLng points, the frame CRC against a bit-by-bit reference, the ChannelValues
 * stick rules, and MavCommand lookup by code.
 */
package com.elralio.coptersdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elralio.coptersdk.bean.ChannelValues;
import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.util.ByteUtils;
import com.elralio.coptersdk.util.ChecksumCalculator;

import org.junit.Test;

/**
 * The helpers: byte order, geography, checksums, stick rules and command codes.
 */
public class HelpersTest {

    @Test
    public void bytesAreLittleEndianBothWays() {
        byte[] four = ByteUtils.intToBytes(0x12345678);
        // 0x12345678 is written least significant byte first and read back the same way.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, four);
        assertEquals(0x12345678, ByteUtils.bytesToInt(four, 0));
        // A negative value round-trips, so the sign bit survives both directions.
        assertEquals(-7, ByteUtils.bytesToInt(ByteUtils.intToBytes(-7), 0));
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.shortToBytes((short) 0x1234));
        // Two 0xFF bytes read as 65535, not -1, so bytesToShort returns the value unsigned.
        assertEquals(65535, ByteUtils.bytesToShort(new byte[]{-1, -1}, 0));
        assertEquals(-12.75f, ByteUtils.bytesToFloat(ByteUtils.floatToBytes(-12.75f), 0), 0);
        // 1f is 0x3F800000 in IEEE 754, and little-endian order puts 0x3F last.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3F}, ByteUtils.floatToBytes(1f));
    }

    @Test
    public void distanceIsInMetres() {
        LatLng from = new LatLng(22.5, 113.9);
        assertEquals(111.2, ByteUtils.calculateDistance(from, new LatLng(22.501, 113.9)), 0.1);
        // A thousandth of a degree of longitude at latitude 22.5 is the 111.2 m of latitude times
        // cos 22.5° ≈ 0.924, about 102.8 m.
        assertEquals(102.8, ByteUtils.calculateDistance(from, new LatLng(22.5, 113.901)), 0.1);
        assertEquals(0, ByteUtils.calculateDistance(from, from), 0);
    }

    @Test
    public void bearingIsClockwiseFromNorthInAllFourQuadrants() {
        LatLng from = new LatLng(0, 0);
        double[][] cases = {
                {0.001, 0.001, 45}, {-0.001, 0.001, 135}, {-0.001, -0.001, 225}, {0.001, -0.001, 315},
                {0.001, 0, 0}, {0, 0.001, 90}, {-0.001, 0, 180}, {0, -0.001, 270}};
        for (double[] c : cases) {
            // calculateBearing returns radians from 0 up to 2π, as the expected 315 and 270 show
            // (rather than -45 and -90).
            double degrees = Math.toDegrees(ByteUtils.calculateBearing(from, new LatLng(c[0], c[1])));
            assertEquals(c[0] + ", " + c[1], c[2], degrees, 1e-6);
        }
    }

    /** CRC-16/MCRF4XX, the X.25 CRC of MAVLink, written out bit by bit. */
    private static int x25(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // 0x8408 is the reflected form of polynomial 0x1021, so bits are shifted out to
                // the right, least significant first.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }

    @Test
    public void checksumIsTheX25CrcOfTheFrameBodyAndTheMessageSeed() {
        byte[] frame = new HeartbeatPacket().pack();
        byte[] covered = new byte[frame.length - 2];
        // Skips the start marker at index 0 and the two CRC bytes at the end; the one spare byte
        // left at the end then takes the seed.
        System.arraycopy(frame, 1, covered, 0, frame.length - 3);
        covered[covered.length - 1] = 50; // the seed of the heartbeat
        assertEquals(x25(covered), ChecksumCalculator.computeCrcWithTable(frame));
        // Flipping one bit of a covered byte must change the CRC.
        frame[7] ^= 1;
        assertNotEquals(x25(covered), ChecksumCalculator.computeCrcWithTable(frame));
    }

    @Test
    public void stickRules() {
        ChannelValues sticks = new ChannelValues();
        assertTrue(ChannelValues.isThrottleLow(sticks));
        assertFalse(ChannelValues.isNeutral(sticks));
        // setNeutral changes the given object in place and returns that same object.
        assertSame(sticks, ChannelValues.setNeutral(sticks));
        assertTrue(ChannelValues.isNeutral(sticks));
        assertFalse(ChannelValues.isThrottleLow(sticks));
        ChannelValues.setThrottleLow(sticks);
        // setThrottleLow brings the sticks back to values equal to a fresh ChannelValues.
        assertEquals(new ChannelValues(), sticks);
        sticks.channel8 = 1900;
        assertNotEquals(new ChannelValues(), sticks);
        // Channel 8 counts for equals but not for the throttle-low rule.
        assertTrue(ChannelValues.isThrottleLow(sticks));
        assertFalse(ChannelValues.isNeutral(null));
        // Null input gives false and null rather than an exception.
        assertNull(ChannelValues.setNeutral(null));
    }

    @Test
    public void commandsAreFoundByCode() {
        assertEquals(MavCommand.TAKEOFF, MavCommand.fromCode(22));
        assertEquals(MavCommand.COMPONENT_ARM_DISARM, MavCommand.fromCode(400));
        assertEquals(MavCommand.ENUM_END, MavCommand.fromCode(501));
        // An unknown code gives null.
        assertNull(MavCommand.fromCode(999));
    }
}
