package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.connection.CompositeFilter;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.PacketTypeFilter;
import com.elralio.coptersdk.packet.AttitudePacket;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.GpsRawPacket;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.packet.ModeSetPacket;
import com.elralio.coptersdk.packet.PacketDecoder;
import com.elralio.coptersdk.packet.ParamValuePacket;
import com.elralio.coptersdk.packet.RCChannelRawPacket;
import com.elralio.coptersdk.packet.SerialDataPacket;
import com.elralio.coptersdk.packet.SysStatusPacket;
import com.elralio.coptersdk.packet.VfrHudPacket;
import com.elralio.coptersdk.stubs.StandInCopter;
import com.elralio.coptersdk.util.ChecksumCalculator;
import com.elralio.coptersdk.util.ClassFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Raw packets: framing, CRC, decoding and listeners with filters.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    private CopterRig rig;

    @Before
    public void setUp() {
        rig = new CopterRig().connect();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Records the class of each packet the filter passes into a concurrent set, which the test
     * reads while packets keep arriving.
     */
    private static Set<Class<?>> collect(com.elralio.coptersdk.connection.PacketFilter filter) {
        Set<Class<?>> got = ConcurrentHashMap.newKeySet();
        Connection.addPacketListener(packet -> got.add(packet.getClass()), filter);
        return got;
    }

    @Test
    public void listenersGetOnlyThePacketsTheirFilterAccepts() {
        Set<Class<?>> attitude = collect(new PacketTypeFilter(AttitudePacket.class));
        // A CompositeFilter of four type filters passes any of the four types, so its listener
        // must see exactly those four.
        CompositeFilter status = new CompositeFilter();
        for (Class<?> type : new Class<?>[]{HeartbeatPacket.class, SysStatusPacket.class, VfrHudPacket.class, GpsRawPacket.class}) {
            status.add(new PacketTypeFilter(type));
        }
        Set<Class<?>> statuses = collect(status);
        FileUploader allButHeartbeats = new FileUploader();
        // A FileUploader whose callback is a heartbeat type filter is used as the filter here, and
        // the asserts show it passes everything except heartbeats.
        allButHeartbeats.callback = new PacketTypeFilter(HeartbeatPacket.class);
        Set<Class<?>> others = collect(allButHeartbeats);

        // Waits until every listener has seen something; the sets only grow, so the exact checks
        // after this hold.
        await("packets", () -> statuses.size() == 4 && others.contains(RCChannelRawPacket.class) && !attitude.isEmpty());
        assertEquals(Set.of(AttitudePacket.class), attitude);
        assertEquals(Set.of(HeartbeatPacket.class, SysStatusPacket.class, VfrHudPacket.class, GpsRawPacket.class), statuses);
        assertFalse(others.contains(HeartbeatPacket.class));
        assertTrue(others.contains(RCChannelRawPacket.class));
    }

    private byte[] paramValue(String name) {
        byte[] payload = new byte[25];
        // The name goes at payload offset 8 and the rest stays zero; name.length() equals the byte
        // count only because these names are ASCII.
        System.arraycopy(name.getBytes(), 0, payload, 8, name.length());
        return rig.copter.frame(StandInCopter.PARAM_VALUE, 25, payload);
    }

    @Test
    public void framesWithBadCrcAndGarbageBetweenThemAreSkipped() {
        Set<String> names = ConcurrentHashMap.newKeySet();
        // trim also strips the zero padding after the name, since it removes every character up to
        // U+0020.
        Connection.addPacketListener(packet -> names.add(new String(((ParamValuePacket) packet).paramId).trim()),
                new PacketTypeFilter(ParamValuePacket.class));
        byte[] bad = paramValue("BAD");
        // Flips bits in the last byte, the CRC's high byte, so this frame fails its check.
        bad[bad.length - 1] ^= 0x55;
        ByteArrayOutputStream link = new ByteArrayOutputStream();
        // The garbage holds 0x19 start markers followed by bytes that form no valid frame, so the
        // reader must resynchronise after each false start.
        link.write(new byte[]{7, 0x19, 3, 0, 0x19}, 0, 5);
        link.write(bad, 0, bad.length);
        // More stray start markers between the bad frame and the good one.
        link.write(new byte[]{0x19, 0x19, 1}, 0, 3);
        byte[] good = paramValue("GOOD");
        link.write(good, 0, good.length);
        rig.copter.sendRaw(link.toByteArray());

        await("good frame", () -> names.contains("GOOD"));
        assertFalse(names.contains("BAD"));
    }

    @Test
    public void aBurstOfFramesIsReadAtOnce() {
        AtomicInteger read = new AtomicInteger();
        Connection.addPacketListener(packet -> read.incrementAndGet(), new PacketTypeFilter(ParamValuePacket.class));
        ByteArrayOutputStream burst = new ByteArrayOutputStream();
        for (int i = 0; i < 400; i++) { // 13 kB
            byte[] frame = paramValue("P" + i);
            burst.write(frame, 0, frame.length);
        }
        rig.copter.sendRaw(burst.toByteArray());
        // The 800 ms limit fails a reader that takes one frame per read, so several frames must be
        // parsed from each read.
        await("burst", () -> read.get() == 400, 800); // about 1.8 s at one read per 50 ms
    }

    @Test
    public void packedFramesCarryTheirCrcAndDecodeByMessageId() {
        byte[] frame = new ModeSetPacket(FlightMode.LOITER).pack();
        // The start marker is 0x19; the payload length 6 is at index 1, message id 11 at index 5,
        // and the mode in the first payload byte at index 6.
        assertEquals(0x19, frame[0]);
        assertEquals(6, frame[1]);
        assertEquals(11, frame[5]);
        assertEquals(FlightMode.LOITER.ordinal(), frame[6]);
        int crc = ChecksumCalculator.computeCrcWithTable(frame);
        // The CRC is stored low byte first in the last two bytes.
        assertEquals((byte) crc, frame[frame.length - 2]);
        assertEquals((byte) (crc >> 8), frame[frame.length - 1]);

        byte[] serial = new byte[120];
        Arrays.fill(serial, (byte) 7);
        frame = new SerialDataPacket((short) 1, serial).pack();
        // 120 bytes only partly fill the 125-byte data field.
        assertEquals(7, frame[8 + 114]); // not overwritten by the count
        assertEquals(120, frame[8 + 125]); // the count follows the 125-byte data field

        byte[] rc = new byte[22];
        // Bytes 4 and 5 hold 0x05DC, which is 1500 when read little-endian.
        rc[4] = (byte) 0xDC; // channel 1: 1500
        rc[5] = 0x05;
        rc[20] = 1; // port
        // 200 does not fit in a signed byte; a toString showing rssi=200 proves it is read back
        // unsigned.
        rc[21] = (byte) 200; // signal strength
        BasePacket packet = PacketDecoder.decode(rig.copter.frame(StandInCopter.RC_RAW, 22, rc));
        assertEquals(1500, ((RCChannelRawPacket) packet).channel.channel1);
        assertTrue(packet.toString(), packet.toString().contains("rssi=200"));
        // An id with no packet class decodes to null.
        assertNull(PacketDecoder.decode(rig.copter.frame(99, 4, new byte[4])));
        Set<?> classes = ClassFinder.loadClassesContaining(rig.app, "com.elralio.coptersdk.packet");
        // Classes in the packet package are found, but CopterControl from the parent package is
        // not.
        assertTrue(classes.contains(HeartbeatPacket.class) && !classes.contains(CopterControl.class));
    }
}
