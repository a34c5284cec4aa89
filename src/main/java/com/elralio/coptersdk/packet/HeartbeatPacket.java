/*
 * Decodes the heartbeat from the vehicle and exposes its flight mode and armed state. Decoding
 * also overwrites the shared BasePacket.targetSystemId and targetComponentId with the sender's
 * ids. Outgoing packets created afterwards copy these ids as their destination. A heartbeat must
 * therefore be decoded before building those packets, or they keep the default ids.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.bean.MavAutopilot;
import com.elralio.coptersdk.bean.MavMode;
import com.elralio.coptersdk.bean.ModeFlag;
import com.elralio.coptersdk.util.ByteUtils;

/**
 * 系统心跳包
 */
public class HeartbeatPacket extends BasePacket {
    private static final int msgId = 0;
    private static final int payloadLength = 9;

    public FlightMode flightMode;


    /**
     * 自传动仪
     * 当前使用的飞控自传动仪，用枚举类型定义的
     */
    private int autopilot = MavAutopilot.DEFAULT;

    /**
     * 基础模式
     */
    private int baseMode = MavMode.DEFAULT;

    /**
     * 系统状态，按位保存解锁等标志
     */
    private int systemStatus;

    private int customModeReserved;

    /**
     * MAVLink 版本
     */
    private byte mavVersion;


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
        // 获取系统id
        targetSystemId = payload[3] & 0xFF;
        targetComponentId = payload[4] & 0xff;
        try {
            // The 32-bit value at offset 6 is used as an index into FlightMode. A value outside
            // the enum throws, and the exception is rethrown as a RuntimeException with a message.
            flightMode = FlightMode.values()[ByteUtils.bytesToInt(payload, 6)];
        } catch (Exception e) {
            throw new RuntimeException("错误的心跳包数据，请检测飞控模块是否正确");
        }
        // These lookups are not wrapped in the try block, so an out-of-range byte throws straight
        // out of decode.
        autopilot = MavAutopilot.values()[payload[10] & 0xFF];
        baseMode = MavMode.values()[payload[11] & 0xFF];
        systemStatus = payload[12] & 0xFF;
        mavVersion = payload[14];
    }

    @Override
    public final void encode(byte[] payload) {
        payload[10] = (byte) (autopilot - 1);
        payload[11] = (byte) (baseMode - 1);
        payload[14] = mavVersion;
    }

    /**
     * 判断无人机的解锁状态
     *
     * @return true：解锁
     */
    public final boolean isUnlocked() {
        // The vehicle counts as armed when every bit of the SAFETY_ARMED flag is set in
        // systemStatus.
        if ((systemStatus & ModeFlag.SAFETY_ARMED.getFlag()) == ModeFlag.SAFETY_ARMED.getFlag()) {
            return true;
        }
        return false;
    }

    public final FlightMode getFlightMode() {
        return flightMode;
    }

    @Override
    public String toString() {
        return "HeartbeatPacket{" +
                "customMode=" + flightMode +
                ", isUnlock=" + isUnlocked() +
                '}';
    }
}
