/*
 * Builds a mode-change message. The requested FlightMode ordinal, the target system and a base
 * mode byte fill the 6-byte payload.
 */
package com.elralio.coptersdk.packet;

import com.elralio.coptersdk.bean.FlightMode;
import com.elralio.coptersdk.bean.ModeFlag;
import com.elralio.coptersdk.util.ByteUtils;

/**
 * 设置模式
 */
public final class ModeSetPacket extends BasePacket {
    private static int msgId = 11;
    private static int payloadLength = 6;

    private FlightMode customMode;
    /**
     * 目标系统
     */
    private int targetSystem = targetSystemId;

    /**
     * The CUSTOM_MODE_ENABLED flag value is used as an index, so this constant's ordinal equals
     * that flag, and encode writes the flag value itself at byte 11. FlightMode must have more
     * entries than the flag value, or construction throws.
     */
    private FlightMode baseMode = FlightMode.values()[ModeFlag.CUSTOM_MODE_ENABLED.getFlag()];

    public ModeSetPacket(FlightMode customMode) {
        this.customMode = customMode;
    }

    public ModeSetPacket() {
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
        byte[] customModeBytes = ByteUtils.intToBytes(customMode.ordinal());
        System.arraycopy(customModeBytes, 0, payload, 6, 4);
        payload[10] = (byte) targetSystem;
        payload[11] = (byte) baseMode.ordinal();

    }

    @Override
    public final String toString() {
        return "ModeSetPacket{" +
                "customMode=" + customMode +
                '}';
    }
}
