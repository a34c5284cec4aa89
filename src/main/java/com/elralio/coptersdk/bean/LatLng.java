/*
 * Holds a mutable latitude and longitude, with accuracy and satellite count; the two-argument
 * constructor leaves those two at zero.
 */
package com.elralio.coptersdk.bean;

/**
 * 经纬度坐标
 */
public class LatLng {

    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;
    /**
     * 定位精度，单位米
     */
    public float accuracy;
    /**
     * 可用的卫星数
     */
    public int numAvailableSatellites;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
