/*
 * Maps each data stream group to the integer that getCode returns; the codes are not contiguous,
 * since 5 and 7 to 9 are skipped.
 */
package com.elralio.coptersdk.bean;

/**
 * 频率表，应在mavlink中的更新的数据频率
 *
 */
public enum DataStream {
    ALL(0), RAW_SENSORS(1),
    EXTENDED_STATUS(2), RC_CHANNELS(3),
    RAW_CONTROLLER(4), POSITION(6),
    EXTRA1(10), EXTRA2(11),
    EXTRA3(12), ENUM_END(13);

    private int code = 0;

    private DataStream(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
