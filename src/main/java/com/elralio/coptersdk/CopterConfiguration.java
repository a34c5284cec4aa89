/*
 * Holds the settings for the copter link: a resend interval and resend count, each with a public
 * setter and getter, and a timeout for losing contact that has only a getter. The defaults are a
 * 1000 ms interval, 10 resends and a 5000 ms timeout.
 */
package com.elralio.coptersdk;

/**
 * 无人机的通信配置信息
 */
public class CopterConfiguration {

    /**
     * 是否重发
     */
    private boolean resendEnabled = true;

    /**
     * 更新时间
     */
    private long lastUpdateTime;

    private int resendInter = 1000;

    private int resendCount = 10;

    /**
     * 心跳时间
     */
    public static final int HEAT_RATE = 1000;

    /**
     * 失联时间
     */
    private int outOfContactTime = 5000;

    private boolean isResendEnabled() {
        return resendEnabled;
    }

    private void setResendEnabled(boolean resendEnabled) {
        this.resendEnabled = resendEnabled;
    }

    private void setLastUpdateTime(long lastUpdateTime) {

    }

    /**
     * 设置重发间隔，默认1000
     */
    public void setResendInter(int millis) {
        this.resendInter = millis;
    }

    /**
     * 设置重发次数，默认10次
     */
    public void setResendCount(int count) {
        this.resendCount = count;
    }

    /**
     * 获取重发间隔
     */
    public int getResendInter() {
        return this.resendInter;
    }

    /**
     * 获取重发次数
     */
    public int getResendCount() {
        return this.resendCount;
    }

    /**
     * Always 5000 here, since no method in this class assigns the field.
     */
    public int getOutOfContactTime() {
        return outOfContactTime;
    }
}
