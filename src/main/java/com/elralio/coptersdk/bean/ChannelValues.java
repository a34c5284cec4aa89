/*
 * Holds eight RC channel values as shorts that start at their defaults, with static helpers that
 * test or force the first four stick channels into a neutral or throttle-low pattern. The helpers
 * only touch channel1 to channel4; channels 5 to 8 matter only to equals, hashCode and toString.
 */
package com.elralio.coptersdk.bean;

/**
 * RC 通道值
 */
public final class ChannelValues {
    /**
     * 由摇杆控制，横滚，默认值1500
     */
    public short channel1 = 1500;
    /**
     * 由摇杆控制，俯仰，默认值1500
     */
    public short channel2 = 1500;
    /**
     * 由摇杆控制，油门，默认值1100
     */
    public short channel3 = 1100;
    /**
     * 由摇杆控制，方向，默认值1500
     */
    public short channel4 = 1500;
    /**
     * CH5，默认值1100
     */
    public short channel5 = 1100;
    /**
     * CH6，默认值为1500
     */
    public short channel6 = 1500;
    /**
     * CH7，默认值1500
     */
    public short channel7 = 1500;
    /**
     * CH8，默认值1100
     */
    public short channel8 = 1100;

    /**
     * Two objects are equal only when all eight channels match, so objects that differ only in
     * channel5 to channel8 are not equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChannelValues channel = (ChannelValues) o;

        if (channel1 != channel.channel1) return false;
        if (channel2 != channel.channel2) return false;
        if (channel3 != channel.channel3) return false;
        if (channel4 != channel.channel4) return false;
        if (channel5 != channel.channel5) return false;
        if (channel6 != channel.channel6) return false;
        if (channel7 != channel.channel7) return false;
        return channel8 == channel.channel8;

    }

    /**
     * Uses the 31-multiplier hash over the same eight fields that equals compares, so equal
     * objects hash alike. With the defaults, the first two steps give 1500 and then
     * 31*1500+1500=48000.
     */
    @Override
    public final int hashCode() {
        int result = (int) channel1;
        result = 31 * result + (int) channel2;
        result = 31 * result + (int) channel3;
        result = 31 * result + (int) channel4;
        result = 31 * result + (int) channel5;
        result = 31 * result + (int) channel6;
        result = 31 * result + (int) channel7;
        result = 31 * result + (int) channel8;
        return result;
    }


    /**
     * True only when all four sticks read 1500, throttle included; null gives false, and channels
     * 5 to 8 are ignored.
     */
    public static boolean isNeutral(ChannelValues channels) {
        if (channels == null) {
            return false;
        }

        if (1500 == channels.channel1
                && 1500 == channels.channel2
                && 1500 == channels.channel3
                && 1500 == channels.channel4) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same check as isNeutral except that throttle channel3 must be 1100; a freshly built object
     * matches this check, not isNeutral.
     */
    public static boolean isThrottleLow(ChannelValues channels) {
        if (channels == null) {
            return false;
        }

        if (1500 == channels.channel1
                && 1500 == channels.channel2
                && 1100 == channels.channel3
                && 1500 == channels.channel4) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Changes the given instance in place and returns it, so isThrottleLow on the result is true;
     * null is returned unchanged.
     */
    public static ChannelValues setThrottleLow(ChannelValues channels) {
        if (channels == null) {
            return channels;
        }

        channels.channel1 = 1500;
        channels.channel2 = 1500;
        channels.channel3 = 1100;
        channels.channel4 = 1500;

        return channels;
    }

    /**
     * Sets all four sticks, throttle included, to 1500 on the same instance and returns it; null
     * passes through unchanged.
     */
    public static ChannelValues setNeutral(ChannelValues channels) {
        if (channels == null) {
            return channels;
        }

        channels.channel1 = 1500;
        channels.channel2 = 1500;
        channels.channel3 = 1500;
        channels.channel4 = 1500;

        return channels;
    }

    @Override
    public final String toString() {
        return "Channel{" +
                "channel1=" + channel1 +
                ", channel2=" + channel2 +
                ", channel3=" + channel3 +
                ", channel4=" + channel4 +
                ", channel5=" + channel5 +
                ", channel6=" + channel6 +
                ", channel7=" + channel7 +
                ", channel8=" + channel8 +
                '}';
    }
}
