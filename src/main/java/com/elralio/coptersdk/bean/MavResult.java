package com.elralio.coptersdk.bean;

/**
 * 应答结果
 */
public final class MavResult {

    /**
     * 已接受：MissionAckResult.values() 对线上字节 0 给出的值
     */
    public static final int ACCEPTED = 1;
}
