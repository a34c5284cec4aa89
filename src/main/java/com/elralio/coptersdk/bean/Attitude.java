/*
 * Holds a snapshot of the aircraft's roll, pitch and yaw, which fromMessage copies field for field
 * from an AttitudePacket.
 */
package com.elralio.coptersdk.bean;

import com.elralio.coptersdk.packet.AttitudePacket;

/**
 * 当前飞行器姿态信息
 *
 */
public class Attitude {

    public float roll;  // 翻滚
    public float pitch;   // 俯仰
    public float yaw; // 航向

    public static Attitude fromMessage(AttitudePacket msg) {

        Attitude attitude = new Attitude();
        attitude.roll = msg.roll;
        attitude.pitch = msg.pitch;
        attitude.yaw = msg.yaw;

        return attitude;
    }
}
