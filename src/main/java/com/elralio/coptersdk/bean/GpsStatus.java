/*
 * Builds a latitude, longitude and satellite count from a GpsRawPacket, scaling the raw
 * coordinates to degrees.
 */
package com.elralio.coptersdk.bean;

import com.elralio.coptersdk.packet.GpsRawPacket;

/**
 * 实体得到GPS的状态,以及经纬度信息
 *
 */
public class GpsStatus {

    /**
     * 显示纬度
     */
    public double latitude = 0;
    /**
     * 显示经度
     */
    public double longitude = 0;
    /**
     * 可用的卫星
     */
    public int numAvailableSatellites = 0;

    public static GpsStatus fromMessage(GpsRawPacket msg) {

        GpsStatus status = new GpsStatus();

        // 纬经度单位为：度x10^7

        status.latitude = msg.latitude*1e-7 ;
        // Uses the same 1e-7 scaling as latitude, so a raw 1163000000 becomes 116.3 degrees.
        status.longitude = msg.longitude*1e-7;

        status.numAvailableSatellites = msg.satellites;

        return status;

    }

}
