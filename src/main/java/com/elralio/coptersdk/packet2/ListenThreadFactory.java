/*
 * Creates executor threads named "packet listen thread" and marks each as a daemon, so none of
 * them keeps the JVM running.
 */
package com.elralio.coptersdk.packet2;

import java.util.concurrent.ThreadFactory;

/**
 * 线程工厂，生成消息分发用的守护线程
 *
 */
final class ListenThreadFactory implements ThreadFactory {

    private PacketListener listener;

    ListenThreadFactory(PacketListener listener) {
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "packet listen thread");
        thread.setDaemon(true);
        return thread;
    }
}
