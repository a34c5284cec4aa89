/*
 * Sends packets for one connection from a single background thread. getInstance binds the shared
 * sender to the connection of its first call and starts it; later calls return that sender and
 * ignore their argument until stop clears it. enqueue adds packets to a bounded queue, and
 * sendLoop takes them one by one, sending a UDP datagram to the connection's address or writing to
 * its output stream. A send error disconnects the connection and ends the loop.
 */
package com.elralio.coptersdk.packet2;

import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.UdpConnection;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.CommandLongPacket;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.packet.MobileControlPacket;
import com.elralio.coptersdk.packet.ModeSetPacket;
import com.elralio.coptersdk.packet.RCChannelOverridePacket;
import com.elralio.coptersdk.util.AppLog;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PacketSender {
	/**
	 * When false, only heartbeat packets are sent; all others are taken from the queue and
	 * dropped.
	 */
	public static boolean sendAll = true; 
	private static PacketSender instance;
	
	private Thread thread;
	private Timer timer;
	
	private static final String logTag = "发送的包";
	
	Connection connection;
	boolean stopped;
	OutputStream output;
	
	
	/**
	 * Holds at most 10 packets; when full, put blocks the enqueuing thread until the sender takes
	 * one.
	 */
	BlockingQueue queue = new ArrayBlockingQueue<BasePacket>(10, true);

	private PacketSender() {
		// do nothing
	}

	public static PacketSender getInstance(Connection connection) {
		if (instance == null) {
			synchronized (PacketSender.class) {
				if (instance == null) {
					instance = new PacketSender();
					instance.connection = connection;
					instance.start();
				}
			}
		}
		return instance;
	}

	private void start() {
		this.output = connection.output;
		
		timer = new Timer();
		timer.schedule(new SendTask(this), 0, 1000);
		
		stopped = false;
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				sendLoop();
				
			}
		});
		thread.setDaemon(true);
		thread.setName("飞控数据发送线程");
		thread.start();
	}

	public final void stop() {
		this.stopped = true;
		
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
		// Wakes the send thread if it waits on an empty queue, so it sees stopped and ends.
		thread.interrupt();
		
		// Clearing the shared instance lets the next getInstance build a fresh sender for the new
		// connection.
		instance = null;
		
	}

	public final void enqueue(BasePacket packet) {
		if (stopped) { return; }	// 队列已经停用
		
		// 发送在受限方法队列中
		try {
			queue.put(packet);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}

	private void sendLoop() {
		// 循环取队列数据
		while(!stopped) {
			try {
				BasePacket packet = (BasePacket) queue.take();
				
				if (!sendAll && !( packet instanceof HeartbeatPacket)) {
					continue;
				}
				
				try {
					if (packet instanceof RCChannelOverridePacket || packet instanceof MobileControlPacket
							|| packet instanceof ModeSetPacket || packet instanceof CommandLongPacket) {
						AppLog.info(logTag, packet.toString());
					}
					
					if (queue.size()>1) {
						AppLog.warn(logTag, "queue size : " + queue.size());
					}

					//发送
					
					if(connection instanceof UdpConnection ) {
						UdpConnection udpConnection = (UdpConnection) connection;
						
						byte[] bs = packet.pack();
						// Always sent to port 5250, the same port UdpConnection binds locally.
						DatagramPacket datagram = new DatagramPacket(bs, bs.length, udpConnection.address, 5250);
						udpConnection.socket.send(datagram);
					} else {
						output.write(packet.pack());
					}
				} catch (Throwable t) {
					// For a UdpConnection, disconnect calls stop on this sender; the break then
					// leaves the loop and queued packets are cleared.
					connection.disconnect();
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		queue.clear();
		
	}

	private static boolean isSendEnabled() {
		return true;
	}

}
