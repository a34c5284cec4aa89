/*
 * Lists aircraft parameter names the SDK can refer to; no codes or values are attached, so each
 * constant is identified only by its name and ordinal.
 */
package com.elralio.coptersdk.bean;

/**
 * 飞行器参数
 *
 */
public enum  CopterParameter {

    RTL_ALT, RTL_ALT_FINAL,
    WPNAV_SPEED, WPNAV_LOIT_SPEED,
    NOTI_ARMLED, NOTI_GPSLED,
    NOTI_HEADLED, COMPASS_OFS_X,
    COMPASS_OFS_Y, COMPASS_OFS_Z,
    COMPASS_OFS2_X, COMPASS_OFS2_Y,
    COMPASS_OFS2_Z, FIRMWARE_VERSION,
    BL_NUM, CIRCLE_RADIUS, CIRCLE_RATE,
    STB_PIT_P,
    RATE_PIT_P,
    RATE_PIT_I,
    RATE_PIT_D,
    RATE_RLL_P,
    RATE_RLL_I,
    RATE_RLL_D

}
