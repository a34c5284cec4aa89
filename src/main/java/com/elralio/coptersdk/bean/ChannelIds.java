package com.elralio.coptersdk.bean;

public final class ChannelIds {

    /**
     * RC 通道1
     */
    public static final int ONE    = 1;
    /**
     * RC 通道2
     */
    private static int       TWO   = 2;
    /**
     * RC 通道3
     */
    private static int       THREE = 3;
    /**
     * RC 通道4
     */
    public static final int FOUR   = 4;
    /**
     * RC 通道5
     */
    private static int       FIVE  = 5;
    /**
     * RC 通道6
     */
    private static int       SIX   = 6;

    /**
     * 返回 RC 通道列表
     *
     * @return RC 通道列表
     */
    public static int[] getChannelIds() {
        // Returns a copy, so a caller can change the array without affecting later calls.
        return values.clone();
    }

    /**
     * Must stay below TWO, THREE, FIVE and SIX: they are not constants, and placed above them it
     * would capture zeros.
     */
    private static final int[] values = new int[]{ONE, TWO, THREE, FOUR, FIVE, SIX};
}
