package com.elralio.coptersdk.bean;

/**
 * 飞行器Mode
 */
public enum FlightMode {
    /**
     * 摆杆模式
     */
    NORMAL,
    /**
     * Acro模式
     */
    ACRO,
    /**
     * 定高模式
     */
    ALT_HOLD,
    /**
     * Auto模式
     */
    AUTO,
    /**
     * Guided模式
     */
    GUIDED,
    /**
     * Loitter模式
     */
    LOITER,

    /**
     * Return To Launch(返航)模式
     */
    RTL,
    /**
     * 绕点模式
     */
    CIRCLE,
    /**
     * 定点模式
     */
    POSITION,
    /**
     * 降落模式
     */
    LAND,

    /**
     * 光流定点模式
     */
    OF_LOITER,

    /**
     * Toy模式
     */
    TOY


}
