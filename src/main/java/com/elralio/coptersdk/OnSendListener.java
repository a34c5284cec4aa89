package com.elralio.coptersdk;

/**
 * 发送成功监听
 */
public interface OnSendListener {
    /**
     * 发送成功回调
     */
    void onSuccess();

    /**
     * 发送失败回调
     */
    void onFailure();
}
