package com.elralio.coptersdk.connection;

import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet2.PacketListener;
import com.elralio.coptersdk.packet2.PacketSender;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP transport to the given address, or to a fixed default one without it. Binds local port
 * 5250 and sends through PacketSender.
 */
public class UdpConnection extends Connection {

	private boolean connected = false;

	public UdpConnection() {
		// do nothing
	}

	private static String defaultAddress = "192.168.25.1";
	private static int port = 5250;
	public DatagramSocket socket;
	public InetAddress address;
	private static UdpConnection instance;
	public static UdpConnection getInstance() {
		if (instance == null) {
			synchronized (UdpConnection.class) {
				if (instance == null) {
					instance = new UdpConnection();
				}
			}
		}
		return instance;
	}




	@Override
	public final void doConnect(String mac, boolean isIp) {

		try {
			this.open(mac);
			// Only this synchronous path notifies connection listeners. On failure the exception
			// is only printed and connected stays false.
			this.notifyConnectionChanged(true);

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
	@Override
	public final void doConnectAsync(String mac, OnConnectionListener listener) {
		try {
			this.open(mac);
			if (listener != null) {
				listener.onSuccess();
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFailure();
			}
			e.printStackTrace();
		}
	}

	private void open(String ip) throws SocketException, UnknownHostException {
		// An existing socket or address is reused. disconnect clears both, so the next open
		// recreates them.
		if (socket == null) {
			this.socket = new DatagramSocket(port);
		}

		if (address == null) {
			this.address = InetAddress.getByName(ip == null ? defaultAddress : ip);
		}
		// If a PacketSender already exists, it stays bound to the connection that created it.
		sender = PacketSender.getInstance(this);
		PacketListener.start(this);
		this.connected = true;
	}

	@Override
	public boolean isConnected() {

		return connected;
	}

	@Override
	public void disconnect() {

		// Before any open, or after one that failed, socket and sender may be null. The sender
		// goes with its link, so the next link gets its own.
		if (sender != null) {
			sender.stop();
		}
		if (socket != null) {
			socket.close();
		}
		socket = null;
		address = null;
		connected = false;
	}

	@Override
	public String getCurrentMac() {
		return null;
	}

	@Override
	public final void initResources() {

	}


	private PacketSender sender;


	@Override
	public final void sendPacket(BasePacket packet) {
		// Packets sent before open are dropped.
		if (sender !=null) {
		sender.enqueue(packet);
		}

	}

}
