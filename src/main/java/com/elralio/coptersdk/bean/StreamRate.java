/*
 * Names fixed stream rates and returns each number through getRate; several constants share a
 * value, e.g. ratestatus, ratesensors and raterc all give 2.
 */
package com.elralio.coptersdk.bean;

public enum StreamRate {
    rateattitude(10),    //姿态数据下发频率
    rate9(9),
    rate8(8),
    rate7(7),
    rate6(6),
    rate5(5),
    rate4(4),
    rateposition(3),    //位置数据下发频率
    ratestatus(2),    //飞行器状态数据下发频率
    ratesensors(2),    //传感器数据下发频率
    raterc(2),    //RC参数数据下发频率
    rateslow(1),    //低频数据
    rate0(0);

    private int rate = 0;

    private StreamRate(int rate) {
        this.rate = rate;
    }

    public final int getRate() {
        return this.rate;
    }
}
