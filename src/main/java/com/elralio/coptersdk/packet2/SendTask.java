/*
 * A TimerTask that enqueues a new HeartbeatPacket on the PacketSender given to its constructor
 * each time it runs.
 */
package com.elralio.coptersdk.packet2;

import com.elralio.coptersdk.packet.HeartbeatPacket;

import java.util.TimerTask;

/**
 * 定时发送心跳包
 *
 */
public final class SendTask extends TimerTask {

    /**
     * 心跳包发送者
     */
    private PacketSender listener;

    public SendTask(PacketSender l) {
        listener = l;
    }

    @Override
    public final void run() {
        listener.enqueue(new HeartbeatPacket());
    }
}
