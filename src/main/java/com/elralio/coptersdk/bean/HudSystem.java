/*
 * Copies altitude, ground speed, throttle and heading from a VfrHudPacket into a holder with
 * public fields that default to zero.
 */
package com.elralio.coptersdk.bean;

import com.elralio.coptersdk.packet.VfrHudPacket;

/**
 * 实体类，飞行器的VFR HUD数据
 *
 */
public class HudSystem {

    /**
     * 地速
     */
    public float groundSpeed = 0;
    /**
     * 高度
     */
    public float altitude = 0;
    /**
     * 航向
     */
    public int heading = 0;
    /**
     * 油门百分比
     */
    public int throttle = 0;

    public static HudSystem fromMessage(VfrHudPacket msg) {

        HudSystem hud = new HudSystem();

        // Values are copied without unit conversion, so they keep whatever units VfrHudPacket
        // uses.
        hud.altitude = msg.altitude;
        hud.groundSpeed = msg.groundspeed;
        hud.throttle = msg.throttle;
        hud.heading = msg.heading;

        return hud;
    }
}
