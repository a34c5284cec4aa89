package com.elralio.coptersdk.stubs;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.util.ChecksumCalculator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the copter, a device that can't be had here. It reads and writes the frames that the
 * SDK packs and reads (start byte 0x19, length, sequence, system id, component id, message id,
 * payload, CRC of util.ChecksumCalculator) over a pair of streams (the Bluetooth socket) or over
 * UDP port 5250, keeps a flight state and answers from it. Run alone (main) it serves UDP on port
 * 5250 until killed.
 */
public final class StandInCopter {

    public static final int PORT = 5250;

    // Data stream ids that CommandPacket asks for.
    public static final int EXTENDED_STATUS = 2, RC_CHANNELS = 3, EXTRA1 = 10, EXTRA2 = 11;

    // Message ids.
    public static final int HEARTBEAT = 0, SYS_STATUS = 1, MODE_SET = 11, PARAM_NAME = 20,
            PARAM_VALUE = 22, PARAM_FLOAT = 23, GPS_RAW = 24, ATTITUDE = 30, RC_RAW = 35,
            MISSION_ITEM = 39, MISSION_REQUEST = 40, MISSION_COUNT = 44, MISSION_ACK = 47,
            DATA_STREAM = 66, RC_OVERRIDE = 70, VFR_HUD = 74, COMMAND_LONG = 76, COMMAND_ACK = 77,
            CAMERA_REPLY = 182, CAMERA_COMMAND = 183, MOBILE_CONTROL = 200, PAIR_SET = 201;

    private static final int ARM_DISARM = 400, TAKEOFF = 22, CLIMB_RATE = 3; // m/s
    private static final int TICK = 50, MAX_DATAGRAM = 384;

    // Flight state; a test may set it as the copter's surroundings would.
    public volatile FlightMode mode = FlightMode.NORMAL;
    public volatile boolean armed;
    public volatile double latitude, longitude, homeLatitude, homeLongitude;
    public volatile float altitude, targetAltitude, roll, pitch, yaw;
    public volatile int battery = 100, satellites;
    public final short[] channels = {1500, 1500, 1100, 1500, 1100, 1500, 1500, 1100};
    public volatile Float flyToLatitude, flyToLongitude;
    public volatile float commandedYaw = -1;
    public volatile boolean recording, pairing;
    public volatile int photos;
    /** While silent the copter neither sends nor answers, as when it is out of range. */
    public volatile boolean silent;

    /** Parameter values by name. */
    public final Map<String, Float> parameters = new ConcurrentHashMap<>();
    /** The last mission uploaded: one {seq, command, latitude, longitude, altitude} an item. */
    public final List<float[]> mission = new CopyOnWriteArrayList<>();
    /** Every message id received, in order, and every data stream asked for. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    public final List<Integer> streamRequests = new CopyOnWriteArrayList<>();
    /** Data streams being sent, with their rates in Hz, and streams this copter can't give. */
    public final Map<Integer, Integer> streams = new ConcurrentHashMap<>();
    public final Set<Integer> ignoredStreams = ConcurrentHashMap.newKeySet();

    private final Map<Integer, Long> streamDue = new ConcurrentHashMap<>();
    private final List<float[]> upload = new ArrayList<>();
    private int uploadCount = -1;
    private int cameraSeq = -1, cameraReply = 3;
    private long heartbeatDue;
    private byte sequence;

    private final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<byte[]> raw = new ConcurrentLinkedQueue<>();
    private InputStream in;
    private OutputStream out;
    private DatagramSocket udp;
    private volatile SocketAddress peer;
    private volatile boolean running;
    private final List<Thread> threads = new ArrayList<>();

    /** Serves UDP port 5250; the state may be given as: satellites battery. */
    public static void main(String[] args) throws Exception {
        StandInCopter copter = new StandInCopter();
        if (args.length == 2) {
            copter.satellites = Integer.parseInt(args[0]);
            copter.battery = Integer.parseInt(args[1]);
        }
        copter.serve(new DatagramSocket(PORT));
        System.out.println("stand-in copter on UDP port " + PORT);
        copter.threads.get(0).join();
    }

    /** Links the copter to the far end of a stream pair, in place of any earlier link. */
    public void serve(InputStream in, OutputStream out) throws InterruptedException {
        stop();
        this.in = in;
        this.out = out;
        start();
    }

    /** Links the copter to a UDP socket; it answers whoever last sent it a datagram. */
    public void serve(DatagramSocket udp) {
        this.udp = udp;
        start();
    }

    private void start() {
        running = true;
        threads.clear();
        replies.clear();
        threads.add(new Thread(this::readLoop, "stand-in copter reader"));
        threads.add(new Thread(this::sendLoop, "stand-in copter sender"));
        for (Thread thread : threads) {
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Ends the link; the stream ends are closed, so the far side reads the end of it. */
    public void stop() throws InterruptedException {
        running = false;
        closeQuietly();
        for (Thread thread : threads) {
            thread.join(3000);
        }
    }

    public int count(int messageId) {
        return Collections.frequency(received, messageId);
    }

    private void closeQuietly() {
        try {
            if (udp != null) {
                udp.close();
            } else if (out != null) {
                out.close();
                in.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- reading

    private void readLoop() {
        byte[] buffer = new byte[4096];
        int length = 0;
        try {
            while (running) {
                int n;
                if (udp != null) {
                    DatagramPacket datagram = new DatagramPacket(buffer, length, buffer.length - length);
                    udp.receive(datagram);
                    peer = datagram.getSocketAddress();
                    n = datagram.getLength();
                } else if (in.available() == 0) {
                    // a pipe wakes a blocked reader only once a second, a radio link at once
                    Thread.sleep(5);
                    continue;
                } else {
                    n = in.read(buffer, length, buffer.length - length);
                }
                if (n < 0) {
                    break;
                }
                length += n;
                int start = 0;
                while (length - start >= 8) {
                    int size = (buffer[start + 1] & 0xFF) + 8;
                    if (buffer[start] != 0x19) {
                        start++;
                    } else if (length - start < size) {
                        break;
                    } else {
                        byte[] frame = new byte[size];
                        System.arraycopy(buffer, start, frame, 0, size);
                        int crc = ChecksumCalculator.computeCrcWithTable(frame);
                        if (frame[size - 2] == (byte) crc && frame[size - 1] == (byte) (crc >> 8)) {
                            handle(frame);
                            start += size;
                        } else {
                            start++;
                        }
                    }
                }
                System.arraycopy(buffer, start, buffer, 0, length - start);
                length -= start;
            }
        } catch (IOException | InterruptedException e) {
            // link closed
        }
        running = false;
    }

    private synchronized void handle(byte[] f) {
        int id = f[5] & 0xFF;
        received.add(id);
        if (silent) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        switch (id) {
            case DATA_STREAM:
                int stream = f[10] & 0xFF;
                streamRequests.add(stream);
                if (ignoredStreams.contains(stream)) {
                    break;
                } else if (f[11] != 0) {
                    streams.put(stream, Math.max(1, b.getShort(6) & 0xFFFF));
                } else {
                    streams.remove(stream);
                }
                break;
            case MODE_SET:
                mode = FlightMode.values()[b.getInt(6)];
                break;
            case RC_OVERRIDE:
                readChannels(b, 6);
                break;
            case MOBILE_CONTROL:
                commandedYaw = b.getFloat(6);
                yaw = commandedYaw;
                readChannels(b, 14);
                break;
            case COMMAND_LONG:
                int command = b.getShort(34) & 0xFFFF;
                if (command == ARM_DISARM) {
                    armed = b.getFloat(6) == 1f;
                } else if (command == TAKEOFF) {
                    if (armed) {
                        targetAltitude = b.getFloat(30);
                        mode = FlightMode.GUIDED;
                    }
                    reply(COMMAND_ACK, 4, new byte[]{(byte) command, (byte) (command >> 8), (byte) (armed ? 0 : 4)});
                }
                break;
            case PARAM_FLOAT:
                String written = name(f, 12);
                parameters.put(written, b.getFloat(6));
                paramValue(written);
                break;
            case PARAM_NAME:
                paramValue(name(f, 10));
                break;
            case MISSION_COUNT:
                uploadCount = b.getShort(6) & 0xFFFF;
                upload.clear();
                missionRequest();
                break;
            case MISSION_ITEM:
                missionItem(f, b);
                break;
            case CAMERA_COMMAND:
                camera(f[6], f[8]);
                break;
            case PAIR_SET:
                pairing = f[6] == 1;
                if (pairing) {
                    byte[] payload = new byte[9];
                    payload[0] = 1;
                    ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).putInt(1, 0x1234).putInt(5, 0x5678);
                    reply(PAIR_SET, 9, payload);
                }
                break;
            default:
                break;
        }
    }

    private void readChannels(ByteBuffer b, int offset) {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = b.getShort(offset + 2 * i);
        }
    }

    private static String name(byte[] f, int offset) {
        return new String(f, offset, 16).trim();
    }

    private void paramValue(String name) {
        Float value = parameters.get(name);
        if (value == null) {
            return; // a copter answers only for parameters it holds
        }
        ByteBuffer payload = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
        payload.putFloat(0, value).putShort(4, (short) parameters.size());
        byte[] bytes = name.getBytes();
        System.arraycopy(bytes, 0, payload.array(), 8, Math.min(16, bytes.length));
        payload.put(24, (byte) 9);
        reply(PARAM_VALUE, 25, payload.array());
    }

    private void missionItem(byte[] f, ByteBuffer b) {
        int seq = b.getShort(34) & 0xFFFF;
        float[] item = {seq, b.getShort(36) & 0xFFFF, b.getFloat(22), b.getFloat(26), b.getFloat(30)};
        if (f[41] == 2) {
            // a guided item: fly there
            flyToLatitude = item[2];
            flyToLongitude = item[3];
            targetAltitude = item[4];
            missionAck();
        } else if (uploadCount < 0) {
            missionAck(); // a repeat of the last item of a finished upload
        } else {
            if (seq == upload.size()) {
                upload.add(item);
            }
            if (upload.size() == uploadCount) {
                mission.clear();
                mission.addAll(upload);
                uploadCount = -1;
                missionAck();
            } else {
                missionRequest();
            }
        }
    }

    private void missionRequest() {
        byte[] payload = new byte[4];
        payload[0] = (byte) upload.size();
        payload[1] = (byte) (upload.size() >> 8);
        reply(MISSION_REQUEST, 4, payload);
    }

    private void missionAck() {
        reply(MISSION_ACK, 3, new byte[3]); // type 0: accepted
    }

    /**
     * A new command (sequence number) is answered busy; its repeat is carried out and answered 1,
     * or 0 where the camera can't: starting a video while recording or stopping one while not.
     */
    private void camera(byte seq, byte command) {
        if (seq != cameraSeq) {
            cameraSeq = seq;
            cameraReply = 3;
        } else if (cameraReply == 3) {
            boolean done = command == 3 || (command == 1) != recording;
            if (done && command == 3) {
                photos++;
            } else if (done) {
                recording = command == 1;
            }
            cameraReply = done ? 1 : 0;
        }
        // the length counts the command and the response, as in the SDK's camera command
        reply(CAMERA_REPLY, 10, new byte[]{seq, 2, command, (byte) cameraReply});
    }

    // ---------------------------------------------------------------- sending

    private void reply(int messageId, int payloadLength, byte[] payload) {
        replies.add(frame(messageId, payloadLength, payload));
    }

    /** Puts these bytes on the link as they are, silent or not, as a link that garbles frames would. */
    public void sendRaw(byte[] bytes) {
        raw.add(bytes);
    }

    /** A whole frame, CRC included, with the payload placed at its start. */
    public byte[] frame(int messageId, int payloadLength, byte[] payload) {
        byte[] frame = new byte[payloadLength + 8];
        frame[0] = 0x19;
        frame[1] = (byte) payloadLength;
        frame[2] = sequence++;
        frame[3] = 1; // system id
        frame[4] = 1; // component id
        frame[5] = (byte) messageId;
        System.arraycopy(payload, 0, frame, 6, Math.min(payloadLength, payload.length));
        int crc = ChecksumCalculator.computeCrcWithTable(frame);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    private void sendLoop() {
        try {
            while (running) {
                long now = System.currentTimeMillis();
                ByteArrayOutputStream batch = new ByteArrayOutputStream();
                synchronized (this) {
                    fly(TICK / 1000f);
                    if (!silent) {
                        if (now >= heartbeatDue) {
                            heartbeatDue = now + 1000;
                            replies.add(heartbeat());
                        }
                        for (Map.Entry<Integer, Integer> stream : streams.entrySet()) {
                            Long due = streamDue.get(stream.getKey());
                            if (due == null || now >= due) {
                                streamDue.put(stream.getKey(), now + 1000 / stream.getValue());
                                streamFrames(stream.getKey());
                            }
                        }
                    }
                }
                for (byte[] frame; (frame = replies.poll()) != null; ) {
                    if (!silent) {
                        if (batch.size() + frame.length > MAX_DATAGRAM) {
                            write(batch);
                        }
                        batch.write(frame, 0, frame.length);
                    }
                }
                write(batch);
                for (byte[] bytes; (bytes = raw.poll()) != null; ) {
                    batch.write(bytes, 0, bytes.length);
                    write(batch);
                }
                Thread.sleep(TICK);
            }
        } catch (IOException | InterruptedException e) {
            // link closed
        }
        running = false;
    }

    private void write(ByteArrayOutputStream batch) throws IOException {
        byte[] bytes = batch.toByteArray();
        batch.reset();
        if (bytes.length == 0) {
            return;
        }
        if (udp != null) {
            if (peer != null) {
                udp.send(new DatagramPacket(bytes, bytes.length, peer));
            }
        } else {
            out.write(bytes);
            out.flush();
        }
    }

    /** Climbs toward the takeoff height in GUIDED, comes down in LAND, goes to a fly-to point. */
    private void fly(float seconds) {
        if (!armed) {
            return;
        }
        if (mode == FlightMode.LAND) {
            altitude = Math.max(0, altitude - CLIMB_RATE * seconds);
        } else if (mode == FlightMode.GUIDED && altitude < targetAltitude) {
            altitude = Math.min(targetAltitude, altitude + CLIMB_RATE * seconds);
        }
        if (flyToLatitude != null) {
            latitude += (flyToLatitude - latitude) * 0.2;
            longitude += (flyToLongitude - longitude) * 0.2;
        }
    }

    private byte[] heartbeat() {
        ByteBuffer p = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        p.putInt(0, mode.ordinal());
        p.put(4, (byte) 2).put(5, (byte) 3); // quadrotor, autopilot
        p.put(6, (byte) (armed ? 0x81 : 0x01)); // custom mode enabled, armed bit
        p.put(7, (byte) (armed ? 4 : 3)).put(8, (byte) 3);
        return frame(HEARTBEAT, 9, p.array());
    }

    private void streamFrames(int stream) {
        ByteBuffer p = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        if (stream == EXTENDED_STATUS) {
            // SysStatus: distance from home where the SDK reads it, then the battery
            p.putShort(24, (short) distanceFromHome()).put(30, (byte) battery);
            replies.add(frame(SYS_STATUS, 31, p.array()));
            p = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
            p.putInt(8, (int) Math.round(latitude * 1e7)).putInt(12, (int) Math.round(longitude * 1e7));
            p.putInt(16, (int) (altitude * 1000)).put(28, (byte) (satellites >= 4 ? 3 : 1)).put(29, (byte) satellites);
            replies.add(frame(GPS_RAW, 30, p.array()));
        } else if (stream == EXTRA1) {
            p.putFloat(4, (float) Math.toRadians(roll)).putFloat(8, (float) Math.toRadians(pitch));
            p.putFloat(12, (float) Math.toRadians(yaw > 180 ? yaw - 360 : yaw));
            replies.add(frame(ATTITUDE, 28, p.array()));
        } else if (stream == EXTRA2) {
            p.putFloat(4, 0).putFloat(8, altitude).putShort(16, (short) yaw).putShort(18, (short) ((channels[2] - 1000) / 10));
            replies.add(frame(VFR_HUD, 20, p.array()));
        } else if (stream == RC_CHANNELS) {
            for (int i = 0; i < channels.length; i++) {
                p.putShort(4 + 2 * i, channels[i]);
            }
            replies.add(frame(RC_RAW, 22, p.array()));
        }
    }

    private int distanceFromHome() {
        double north = Math.toRadians(latitude - homeLatitude) * 6371000;
        double east = Math.toRadians(longitude - homeLongitude) * 6371000 * Math.cos(Math.toRadians(latitude));
        return (int) Math.round(Math.sqrt(north * north + east * east));
    }
}
