package com.elralio.coptersdk.bean;

/**
 * 航点任务应答结果。线上的字节 b 对应 values()[b] = b + 1，0 (接受) 即 MavResult.ACCEPTED
 */
public final class MissionAckResult {

    /**
     * Covers every byte 0..255, so any byte a copter sends maps to a value.
     */
    public static int[] values() {
        return MavAutopilot.values();
    }
}
