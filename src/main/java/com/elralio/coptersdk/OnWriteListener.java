package com.elralio.coptersdk;

/**
 * 写入监听接口
 */
public interface OnWriteListener {
    /**
     * 进度返回回调
     */
    void onProgress(long count, long total);

    /**
     * 写入成功回调
     */
    void onSuccess();

    /**
     * 失败回调
     */
    void onFailure();
}
