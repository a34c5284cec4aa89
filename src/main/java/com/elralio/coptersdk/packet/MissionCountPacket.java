/*
 * Carries the number of mission items. encode writes the count with the target ids for sending,
 * and decode reads the count back from a received frame.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.util.ByteUtils;

public final class MissionCountPacket extends BasePacket {

    private static int msgId = 44;

    private static int payloadLength = 4;

    /**
     * 航点数量
     */
    public short missionCount;

    /**
     * The field initializers run before this body, even though they are written below it, and copy
     * the current shared target ids.
     */
    public MissionCountPacket(int missionCount) {
        // The count is narrowed to 16 bits, so 70000 would become 4464.
        this.missionCount = (short) missionCount;
    }

    public MissionCountPacket() {

    }

    /**
     * 请求目标系统
     */
    private int targetSystem = targetSystemId;

    /**
     * {@link com.elralio.coptersdk.bean.MavComponent} MAV_COMP_ID_*; 组件id
     */
    private int targetComponent = targetComponentId;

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
        missionCount = (short) ByteUtils.bytesToShort(payload, 6);
    }

    @Override
    public final void encode(byte[] payload) {
        // Payload layout: count at 6-7, target system at 8 and target component at 9, which fills
        // the 4 bytes.
        byte[] missionCountByte = ByteUtils.shortToBytes(missionCount);
        payload[6] = missionCountByte[0];
        payload[7] = missionCountByte[1];

        payload[8] = (byte) targetSystem;
        payload[9] = (byte) targetComponent;
    }

}
