package com.elralio.coptersdk.bean;

/**
 * 心跳包中的基础模式。线上的字节 b 对应 values()[b] = b + 1，编码时写回 value - 1
 */
public final class MavMode {

    /**
     * 线上字节 0
     */
    public static final int DEFAULT = 1;

    /**
     * Covers every byte 0..255, so any byte a copter sends maps to a value.
     */
    public static int[] values() {
        return MavAutopilot.values();
    }
}
