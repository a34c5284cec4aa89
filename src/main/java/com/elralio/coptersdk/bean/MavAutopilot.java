package com.elralio.coptersdk.bean;

/**
 * 心跳包中的自驾仪类型。线上的字节 b 对应 values()[b] = b + 1，编码时写回 value - 1
 */
public final class MavAutopilot {

    /**
     * 线上字节 0，通用自驾仪
     */
    public static final int DEFAULT = 1;

    /**
     * Covers every byte 0..255, so any byte a copter sends maps to a value.
     */
    public static int[] values() {
        int[] values = new int[256];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
