package com.elralio.coptersdk.bean;

/**
 * 航点
 *
 */

public class WayPoint {

    /**
     * 航点的经纬度：latitude 纬度 longitude  经度
     */
    public LatLng latLng;
    /**
     * 航点的高度
     */
    public int height;

    /**
     * 航点 构造方法
     *
     * @param latlng 航点的经纬度
     * @param height 航点的高度
     */
    public WayPoint(LatLng latlng, int height) {

        // Keeps the given LatLng reference, so later changes to that object show through here.
        this.latLng = latlng;
        this.height = height;
    }

}
