package com.elralio.coptersdk;

/**
 * 判断某一值或是参数是否获取到
 */
public interface Condition {

    /**
     * 判断某一值或是参数是否获取到
     */
    boolean isSatisfied();
}
