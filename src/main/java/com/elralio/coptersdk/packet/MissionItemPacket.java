package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.ChannelIds;
import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.util.ByteUtils;

public final class MissionItemPacket extends BasePacket {
    private static int msgId = 39;
    private static int payloadLength = 37;


    /**
     * Waypoint ID (sequence number). Starts at zero. Increases monotonically for each waypoint, no gaps in the sequence (0,1,2,3,4).
     */
    public short sequence;

    /**
     * PARAM1, see MAV_CMD enum
     */
    private float param1 = 0f;
    /**
     * PARAM2, see MAV_CMD enum
     */
    private float param2 = 0f;
    /**
     * PARAM3, see MAV_CMD enum
     */
    private float param3 = 0f;
    /**
     * PARAM4, see MAV_CMD enum
     */
    private float param4 = 0f;

    /**
     * PARAM5 / local: latitude, see MAV_CMD enum
     */
    public float latitude;
    /**
     * PARAM6 / y position: longitude, see MAV_CMD enum
     */
    public float longitude;
    /**
     * PARAM7 / z position: altitude, see MAV_CMD enum
     */
    public float altitude;

    /**
     * The scheduled action for the waypoint. see  MAV_CMD enum
     */
    public MavCommand command;

    /**
     * The coordinate system of the waypoint.
     */
    public int frame;

    /**
     * 目标系统
     */
    private int targetSystem = targetSystemId;

    /**
     * 目标组件
     */
    private int targetComponent = targetComponentId;

    /**
     * Mission Type? Mission,Fence,Rally。
     */
    public int missionType = 0;

    /**
     * Mission Mode.
     */
    public int missionMode = 1;

    @Override
    public final int getMsgId() {
        return msgId;
    }

    @Override
    public final int getPayloadLength() {
        return payloadLength;
    }

    public MissionItemPacket() {

    }

    public MissionItemPacket(double lat, double lon, float alt, int seq, MavCommand command, int frame) {
        this.latitude = (float) lat;
        this.longitude = (float) lon;
        this.altitude = alt;
        this.sequence = (short) seq;
        this.command = command;
        this.frame = frame;
    }

    @Override
    public final void decode(byte[] payload) {
        param1 = ByteUtils.bytesToFloat(payload, 6);
        param2 = ByteUtils.bytesToFloat(payload, 10);
        param3 = ByteUtils.bytesToFloat(payload, 14);
        param4 = ByteUtils.bytesToFloat(payload, 18);

        latitude = ByteUtils.bytesToFloat(payload, 22);

        longitude = ByteUtils.bytesToFloat(payload, 26);

        altitude = ByteUtils.bytesToFloat(payload, 30);

        // sequence
        sequence = (short) ByteUtils.bytesToShort(payload, 34);

        // Command
        command = MavCommand.fromCode(ByteUtils.bytesToShort(payload, 36));

        // target system
        targetSystem = payload[38] & 0xff;

        // targetComponent
        targetComponent = payload[39] & 0xff;

        // frame
        frame = ChannelIds.getChannelIds()[payload[40] & 0xff];
        // missionType
        missionType = payload[41] & 0xff;

        // missionMode
        missionMode = payload[42] & 0xff;
    }

    @Override
    public final void encode(byte[] payload) {
        System.arraycopy(ByteUtils.floatToBytes(param1), 0, payload, 6, 4);
        System.arraycopy(ByteUtils.floatToBytes(param2), 0, payload, 10, 4);
        System.arraycopy(ByteUtils.floatToBytes(param3), 0, payload, 14, 4);
        System.arraycopy(ByteUtils.floatToBytes(param4), 0, payload, 18, 4);
        System.arraycopy(ByteUtils.floatToBytes(latitude), 0, payload, 22, 4);
        System.arraycopy(ByteUtils.floatToBytes(longitude), 0, payload, 26, 4);
        System.arraycopy(ByteUtils.floatToBytes(altitude), 0, payload, 30, 4);
        byte[] sequenceBytes = ByteUtils.shortToBytes(sequence);
        payload[34] = sequenceBytes[0];
        payload[35] = sequenceBytes[1];

        byte[] commandBytes = ByteUtils.shortToBytes((short) command.getCode());
        payload[36] = commandBytes[0];
        payload[37] = commandBytes[1];

        // targetSystem
        payload[38] = (byte) targetSystem;
        // targetComponent
        payload[39] = (byte) targetComponent;
        // frame
        payload[40] = (byte) (frame - 1);
        // missionType
        payload[41] = (byte) missionType;
        // missionMode
        payload[42] = (byte) missionMode;

    }

}
