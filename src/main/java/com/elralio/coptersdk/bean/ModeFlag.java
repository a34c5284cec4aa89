/*
 * Lists the heartbeat base mode bits, each a distinct power of two from 1 to 128, so each one can
 * be tested with a bitwise AND. ENUM_END is 129, which is not a single bit.
 */
package com.elralio.coptersdk.bean;

/**
 * 系统心跳包中的baseMode参考值
 *
 */
public enum ModeFlag {
    /**
     * 系统模式中，使用customMode的元素
     */
    CUSTOM_MODE_ENABLED(1),
    TEST_ENABLED(2),
    /**
     * 系统模式中，自动模式
     */
    AUTO_ENABLED(4),
    /**
     * 系统模式中，引导模式
     */
    GUIDED_ENABLED(8),
    /**
     * 系统模式中，自稳模式
     */
    STABILIZE_ENABLED(16),
    HIL_ENABLED(32),
    /**
     * 系统模式中，manual输入
     */
    MANUAL_INPUT_ENABLED(64),
    /**
     * 系统模式中，解锁中
     */
    SAFETY_ARMED(128),
    ENUM_END(129);


    private int flag;

    private ModeFlag(int flag) {
        this.flag = flag;
    }

    public final int getFlag() {
        return flag;
    }
}
