package com.elralio.coptersdk;

import android.os.Bundle;

/**
 * 无人机参数，指令发送成功监听
 */
public interface OnResultListener {
    /**
     * 无人机参数，指令发送成功回调
     */
    void onResult(Bundle bundle);
}
