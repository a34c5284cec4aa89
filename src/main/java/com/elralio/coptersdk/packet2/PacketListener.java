package com.elralio.coptersdk.packet2;

import android.os.Handler;
import android.os.Message;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.ConnectionListener;
import com.elralio.coptersdk.connection.PacketListenerEntry;
import com.elralio.coptersdk.connection.UdpConnection;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.packet.PacketDecoder;
import com.elralio.coptersdk.packet.RCChannelRawPacket;
import com.elralio.coptersdk.util.AppLog;
import com.elralio.coptersdk.util.ChecksumCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 接收并解析飞行器发来的数据包，分发给注册的监听者，并通知连接状态变化
 *
 */
public final class PacketListener {


    /**
     * 连接状态变化消息
     */
    private static final int MSG_CONNECTION_STATE = 1;

    private InputStream inputStream;

    private ExecutorService executor;
    private ReadThread readThread;

    private Connection connection; // the connection used by this packet connection listener

    public static PacketListener instance;

    /**
     * new Handler() binds to the Looper of the thread that constructs it, so start() must first
     * run on a thread that has one.
     */
    private EventHandler handler = new EventHandler();

    private long lastReceiveTime = 0;

    private static final int HEADER_SIZE = 6; // size of packet frame, bytes before type + message length + sequence code

    private static final int CHECKSUM_SIZE = 2; // size of packet checksum

    /**
     * 6 + 2 + 1 = 9 bytes.
     */
    private static final int MIN_FRAME_SIZE = HEADER_SIZE + CHECKSUM_SIZE + 1; // min size required to contain the packet checksum

    private static final String receivedTag = "接收的包";

    private PacketListener() {
    }

    /**
     * Only the first call creates the instance and its one-second watchdog. Every call swaps the
     * connection and starts a fresh executor and read thread, so stop() must come first.
     */
    public static PacketListener start(Connection connection) {
        if (instance == null) {
            instance = new PacketListener();
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    if (instance.connection.copterConnected) {
                        long idle = System.currentTimeMillis() - instance.lastReceiveTime;
                        long lostMills = CopterControl.getInstance().getConfiguration().getOutOfContactTime(); // mills
                        // copterConnected is the copter-data flag; silence longer than
                        // getOutOfContactTime() ms clears it and posts one state change.
                        if (idle > lostMills) {
                            instance.connection.copterConnected = false;
                            instance.handler.sendEmptyMessage(MSG_CONNECTION_STATE);
                        }
                    }

                }
            }, 1000, 1000);
        }
        instance.connection = connection;
        instance.startThreads(); // 线程启动
        return instance;
    }

    // 消息接收线程启动
    private void startThreads() {
        inputStream = connection.input;
        executor = Executors.newSingleThreadExecutor(new ListenThreadFactory(this)); // 在线程池中取单线程
        readThread = new ReadThread(); // read thread is a daemon
        readThread.setDaemon(true);
        readThread.setName("消息接收线程");
        readThread.start();
    }

    // 停止监听
    public void stop() {
        // The UDP stream is left open; the read thread ends only once its current receive returns
        // and it sees running false.
        if (!(connection instanceof UdpConnection)) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        executor.shutdown();
        readThread.running = false;
    }

    // 从一次decode中得到一整消息即分发
    private void dispatch(BasePacket message) {
        if (message == null) { // 过滤到错误数据包
            return;
        }

        // Only RC channel and heartbeat packets are logged.
        if (message instanceof RCChannelRawPacket || message instanceof HeartbeatPacket) {
            AppLog.info(receivedTag, message.toString());
        }

        // A single worker keeps listeners seeing packets in receive order, off the read thread.
        executor.submit(new Dispatcher(message));
    }

    // 通知连接监听者连接状态变化
    private void notifyListeners() {
        // Runs on the handler's Looper thread: copterConnected true means data is flowing, so
        // onConnect; otherwise onDisconnect.
        for (ConnectionListener listener : connection.copterListeners) {
            if (connection.copterConnected) {
                listener.onConnect();
            } else {
                listener.onDisconnect();
            }
        }
    }


    /**
     * 消息分发线程，接收到的消息依次交给注册的消息监听者处理
     */
    final class Dispatcher implements Runnable {

        private BasePacket message;

        public Dispatcher(BasePacket msg) {
            message = msg;
        }

        @Override
        public final void run() {
            // Each listener's exception is caught so the remaining listeners still get the packet.
            for (PacketListenerEntry entry : Connection.packetListeners.values()) {// 遍历所有注册的消息监听者
                try {
                    entry.dispatch(message);// 将接收的消息分发给注册的消息监听者
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 消息接收线程
     */
    final class ReadThread extends Thread {

        private int readOffset = 0; // index to mark beginning of yet to be processed data

        private int writeOffset = 0; // index to mark end of read bytes from InputStream

        /**
         * A datagram longer than 384 bytes is truncated to this size by DatagramPacket.
         */
        private byte[] readBuffer = new byte[384]; // buffer to receive data from InputStream

        private byte[] accumBuffer = new byte[4096]; // accumulator which accumulates bytes from readBuffer

        public boolean running;

        public ReadThread() { // 构造新建线程
            running = true;
        }

        @Override
        public final void run() {
            while (running) { // 一直等待接收消息
                int bytesRead = 0;
                try {
                    // 1. read fills the readBuffer with data, returns the number of bytes read
                    // 2. fill up the accumulator with the bytes from readBuffer
                    // 3. attempt to decode the accumulator
                    // 4. if no message was decoded, read again
                    // 5. the decode method has determined that we have not read enough data yet
                    // 6. if a message was decoded, notify the listeners
                    // 7. erase the bytes of the message from the accumulator
                    // 8. try to decode() the next message in accumulator

                    if (connection instanceof UdpConnection) {
                        UdpConnection udpcon = (UdpConnection) connection;
                        DatagramPacket dp = new DatagramPacket(readBuffer, readBuffer.length);
                        udpcon.socket.receive(dp); // 读取接收到的消息数据
                        bytesRead = dp.getLength();
                    } else {
                        bytesRead = inputStream.read(readBuffer); // 读取接收到的消息数据
                    }
                    if (bytesRead > 0) {
                        // The time is set first, so the watchdog never sees the flag with an old
                        // time. The state message goes out only on the change to connected, not
                        // on every read.
                        lastReceiveTime = System.currentTimeMillis();
                        if (connection.copterConnected == false) {
                            connection.copterConnected = true;
                            instance.handler.sendEmptyMessage(MSG_CONNECTION_STATE);
                        }
                    }
                    // 将消息从临时组包区中挪出
                    if ((accumBuffer.length - writeOffset) > bytesRead) { // 需要消息组包处理
                        System.arraycopy(readBuffer, 0, accumBuffer, writeOffset, bytesRead);
                        writeOffset += bytesRead;
                    } else { // 临时组包区域不够用，重新整理区域
                        // Moves the unread bytes to the start, then appends the new read after
                        // them.
                        System.arraycopy(accumBuffer, readOffset, accumBuffer, 0, writeOffset - readOffset); // compact the accumulator
                        System.arraycopy(readBuffer, 0, accumBuffer, (writeOffset - readOffset), bytesRead);
                        writeOffset = (writeOffset - readOffset) + bytesRead;
                        readOffset = 0;
                    }

                    // 将组包区域的消息组包成印象帧
                    //从帧大小开始搜索所有接收区域（一般为9）
                    while ((readOffset + MIN_FRAME_SIZE) <= writeOffset) {

                        // Byte 25 marks a frame start; any other byte is skipped one at a time.
                        if (accumBuffer[readOffset] == 25) { // 帧头
                            byte sourceSystem = accumBuffer[readOffset + 3]; // 获取系统id
                            byte sourceComponent = accumBuffer[readOffset + 4]; // 获取组件id
                            //不是发给我的
                            if (BasePacket.targetSystemId != BasePacket.systemId) {
                                if ((sourceSystem != 0 || sourceComponent != 0)
                                        && (sourceSystem != BasePacket.targetSystemId || sourceComponent != BasePacket.targetComponentId)) {
                                    readOffset++;
                                    continue;
                                }
                            }
                            // Java bytes are signed, so lengths 128 to 255 read as negative and
                            // are rejected along with 0.
                            int bodySize = (accumBuffer[readOffset + 1]);

                            if (bodySize <= 0) {
                                readOffset++;
                                continue;
                            }
                            // A whole frame must be buffered, e.g. body 10 gives an 18-byte frame.
                            if ((writeOffset - readOffset) >= (HEADER_SIZE + bodySize + CHECKSUM_SIZE)) {
                                byte[] frameBytes = new byte[HEADER_SIZE + bodySize + CHECKSUM_SIZE];

                                System.arraycopy(accumBuffer, readOffset, frameBytes, 0, frameBytes.length); // copy entire frame into a buffer (this will lock time consumed)

                                int checksum = ChecksumCalculator.computeCrcWithTable(frameBytes); // checksum offered on TX side
                                // Checksum bytes are low first, e.g. 0x1234 must appear as 0x34
                                // then 0x12.
                                int byte1 = ((checksum & 0x00ff));
                                int byte2 = ((checksum & 0xff00) >> 8);
                                // 回传最后一位不相同
                                if (frameBytes[frameBytes.length - 2] != (byte) byte1 || frameBytes[frameBytes.length - 1] !=
                                        (byte) byte2) { // if checksum does not match
                                    AppLog.warn(getClass().getSimpleName(), "校验失败");
                                    // Advancing by one byte rather than a whole frame resyncs when
                                    // a stray 25 sits inside data.
                                    readOffset++;
                                    continue;
                                }
                                // 基于消息ID进行消息处理
                                // 在此处解码的消息，将放入消息处理堆栈中处理
                                BasePacket msg = PacketDecoder.decode(frameBytes); // returns the message
                                dispatch(msg);
                                readOffset += frameBytes.length;
                            } else {
                                // An incomplete frame stays at readOffset until later reads supply
                                // the rest.
                                break;
                            }
                        }else{
                            AppLog.warn(getClass().getSimpleName(), "++++++");
                            readOffset++;
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    running = false;
                    connection.disconnect();
                    return;
                }

                try {
                    // The read blocks until data comes, so the pause is only for a read that
                    // brought nothing. An interrupt only cuts it short; the loop stops solely
                    // through running.
                    if (bytesRead <= 0) {
                        sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 连接状态消息处理
     */
    final class EventHandler extends Handler {

        @Override
        public final void dispatchMessage(Message msg) {
            // Runs the normal handling first, then notifies listeners on this Handler's Looper
            // thread.
            super.dispatchMessage(msg);
            if (msg.what == MSG_CONNECTION_STATE) {
                notifyListeners();
            }
        }
    }

}
