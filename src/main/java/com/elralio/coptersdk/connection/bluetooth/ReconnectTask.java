/*
 * Timer task, run every 2 s by startAutoConnect, that redials the stored MAC while the app is in
 * the foreground and the link is down.
 */
package com.elralio.coptersdk.connection.bluetooth;

import android.text.TextUtils;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.util.ByteUtils;

import java.util.TimerTask;

/**
 * 重连任务
 */
final class ReconnectTask extends TimerTask {

    private BluetoothConnection owner;
    private String mac;

    ReconnectTask(BluetoothConnection owner, String mac) {
        this.owner = owner;
        this.mac = mac;
    }

    @Override
    public final void run() {
        boolean showing = ByteUtils.isAppInForeground(CopterControl.context);
        if (!showing) {
            // In the background it only shuts the connect executor down; the next foreground tick
            // rebuilds it through doConnectAsync.
            owner.initResources();
        }
        if (showing) {//如果在后台不连接
            if (!owner.isConnected() && !TextUtils.isEmpty(mac)) {
                //连接
                owner.doConnect(mac,false);
            }
        }
    }
}
