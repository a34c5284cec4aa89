/*
 * Builds an outgoing command carrying seven float parameters, a command code, a target system, a
 * target component and a confirmation count. Callers set command and the public params, then call
 * pack(), which calls encode to fill the 33 payload bytes. The target ids are copied from the
 * shared BasePacket statics when the object is created. A heartbeat decoded later therefore does
 * not change an existing packet.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.MavCommand;
import com.elralio.coptersdk.bean.MavComponent;
import com.elralio.coptersdk.util.ByteUtils;

/**
 * Send a command with up to seven parameters to the MAV
 */
public final class CommandLongPacket extends BasePacket {

    private static int msgId = 76;
    private static int payloadLength = 33;

    /**
     * Command specific parameter 1
     */
    public float param1 = 0f;
    /**
     * Command specific parameter 2
     */
    public float param2 = 0f;
    /**
     * Command specific parameter 3
     */
    private float param3 = 0f;
    /**
     * Command specific parameter 4
     */
    private float param4 = 0f;
    /**
     * Command specific parameter 5
     */
    private float param5 = 0f;
    /**
     * Command specific parameter 6
     */
    private float param6 = 0f;
    /**
     * Command specific parameter 7
     */
    public float param7 = 0f;

    /**
     * 命令编号
     */
    public MavCommand command;

    /**
     * 目标系统
     */
    private int targetSystem = targetSystemId;

    /**
     * Component ID.
     */
    private int targetComponent = targetComponentId;

    /**
     * 命令确认次数
     */
    private int confirmation = 0;

    /**
     * Leaves command null. It must be set before pack(), because encode dereferences it.
     */
    public CommandLongPacket() {
    }

    public CommandLongPacket(MavCommand command) {
        // Arm and disarm commands are sent to the system-control component instead of the target
        // component learned from the heartbeat.
        if (command == MavCommand.COMPONENT_ARM_DISARM) {
            targetComponent = MavComponent.MAV_COMP_ID_SYSTEM_CONTROL.getId();
        }
        this.command = command;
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
        // Each parameter takes four bytes in order: param1 at 6, param2 at 10, and so on, up to
        // param7 at 30-33.
        byte[] param1Bytes = ByteUtils.floatToBytes(param1);
        System.arraycopy(param1Bytes, 0, payload, 6, 4);

        byte[] param2Bytes = ByteUtils.floatToBytes(param2);
        System.arraycopy(param2Bytes, 0, payload, 10, 4);

        // param3 to param6 are private, and nothing in the class assigns them, so they go out as
        // 0.0.
        byte[] param3Bytes = ByteUtils.floatToBytes(param3);
        System.arraycopy(param3Bytes, 0, payload, 14, 4);

        byte[] param4Bytes = ByteUtils.floatToBytes(param4);
        System.arraycopy(param4Bytes, 0, payload, 18, 4);

        byte[] param5Bytes = ByteUtils.floatToBytes(param5);
        System.arraycopy(param5Bytes, 0, payload, 22, 4);


        byte[] param6Bytes = ByteUtils.floatToBytes(param6);
        System.arraycopy(param6Bytes, 0, payload, 26, 4);

        byte[] param7Bytes = ByteUtils.floatToBytes(param7);
        System.arraycopy(param7Bytes, 0, payload, 30, 4);

        // The code is narrowed to 16 bits before it is written to 34-35, so command codes must fit
        // in 16 bits.
        byte[] commandBytes = ByteUtils.shortToBytes((short) command.getCode());
        payload[34] = commandBytes[0];
        payload[35] = commandBytes[1];

        // Single bytes follow at 36, 37 and 38. Byte 38 is the last payload byte (6 + 33 - 1), so
        // the CRC lands at 39-40.
        payload[36] = (byte) targetSystem;
        payload[37] = (byte) targetComponent;

        payload[38] = (byte) confirmation;
    }

    @Override
    public final String toString() {
        return "CommandLongPacket{" +
                "command=" + command +
                ", param1=" + param1 +
                ", param2=" + param2 +
                ", param3=" + param3 +
                ", param4=" + param4 +
                ", param5=" + param5 +
                ", param6=" + param6 +
                ", param7=" + param7 +
                ", confirmation=" + confirmation +
                '}';
    }
}
