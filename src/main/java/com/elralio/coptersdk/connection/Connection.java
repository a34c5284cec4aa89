/*
 * Keeps the one active copter link and its listeners. connect picks the Bluetooth or UDP
 * singleton, stores it as the static instance that getInstance returns, and calls its doConnect.
 * Subclasses supply the transport; send, sendWithCheck and sendBatch gate packets on link and
 * copter state, and the last two resend on an AsyncTask until each Condition holds. Packet
 * listeners live in one static map shared by every connection.
 */
package com.elralio.coptersdk.connection;

import android.os.AsyncTask;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.Condition;
import com.elralio.coptersdk.OnSendListener;
import com.elralio.coptersdk.bean.DataStream;
import com.elralio.coptersdk.bean.StreamRate;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.CommandPacket;
import com.elralio.coptersdk.packet.PairSetPacket;
import com.elralio.coptersdk.connection.bluetooth.BluetoothConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public abstract class Connection {
	
	/**
	 * Keyed by listener, so adding the same listener again replaces its filter rather than adding
	 * a second entry.
	 */
	public static final Map<PacketListener, PacketListenerEntry> packetListeners = new ConcurrentHashMap<>();
	public boolean copterConnected = false;
	
	private Collection<ConnectionListener> gboxListeners = new CopyOnWriteArrayList<>();	// 是用来支持 for each 时的增删操作
	public final Collection<ConnectionListener> copterListeners = new CopyOnWriteArrayList<>();

	public void connect(String mac, boolean isHostIp) {
		
		// A non-null mac picks Bluetooth; null picks UDP, which then opens to its built-in default
		// address.
		if (mac!=null) {
			instance = BluetoothConnection.getInstance();
		} else {
			instance = UdpConnection.getInstance();
		}
		instance.doConnect(mac, isHostIp);
		
	}
	public void connect(String mac, OnConnectionListener listener) {
		// A string with a dot is taken as an IP address for UDP, anything else as a Bluetooth MAC;
		// mac must not be null.
		if (mac.contains(".")) {
			instance = UdpConnection.getInstance();
		} else { 
			instance = BluetoothConnection.getInstance();
		}
		instance.doConnectAsync(mac, listener);
	}

	protected abstract void doConnect(String mac, boolean isHostIp);

	protected abstract void doConnectAsync(String ip, OnConnectionListener listener);
	/**
	 * 连接状态
	 */
	public abstract boolean isConnected();

	public abstract void disconnect();
	
	/**
	 * 连接的Mac地址
	 */
	public abstract String getCurrentMac();
	
	public InputStream input;
	public OutputStream output;
	
	
	private static Connection instance;
	/**
	 * Until some connect call replaces instance, this returns a StubConnection that reports not
	 * connected and ignores packets.
	 */
	public static Connection getInstance() {
		if (instance == null) {
			synchronized (Connection.class) {
				if (instance == null) {
					instance = new StubConnection();
				}
			}
		}
		return instance;
	}
	
	public void addGboxConnectionListener(ConnectionListener listener) {
		if (listener == null) { return; }
		
		if (!gboxListeners.contains(listener)) {
			gboxListeners.add(listener);
		}
	}
	
	public void removeGboxConnectionListener(ConnectionListener listener) {
		gboxListeners.remove(listener);
	}
	
	public void addCopterConnectionListener(ConnectionListener listener) {
		if (listener == null) { return; }
		
		if (!copterListeners.contains(listener)) {
			copterListeners.add(listener);
		}
	}
	
	public void removeCopterConnectionListener(ConnectionListener listener) {
		copterListeners.remove(listener);
	}
	
	public abstract void initResources();
	
	/**
	 * A null filter is allowed and makes PacketListenerEntry.dispatch pass every packet to the
	 * listener.
	 */
	public static void addPacketListener(PacketListener listener, PacketFilter filter) {
		if (listener == null) { throw new NullPointerException("Packet listener is null."); }
		
		PacketListenerEntry entry = new PacketListenerEntry(listener, filter);
		packetListeners.put(listener, entry);
	}
	
	public static void removePacketListener(PacketListener listener) {
		packetListeners.remove(listener);
	}
	
	public final void send(BasePacket packet) {
		// Checks run in this order: a dropped link throws even for a null packet, and while the
		// copter is not linked every packet but a PairSetPacket is dropped silently, so pairing
		// can still go out.
		if (!this.isConnected()) {
			throw new IllegalStateException("GBox already disconnected");
		}
		if (packet == null) {
			throw new NullPointerException("packet is null");
		}
		if (!CopterControl.getInstance().isCopterConnected() && !(packet instanceof PairSetPacket) ) {
			return;
		}
		
		sendPacket(packet);
	}
	
	public abstract void sendPacket(BasePacket packet);

	private boolean sendWithRetry(BasePacket packet, Condition condition) {
		// Each round checks the condition, sends, then waits resendInter milliseconds. With a
		// resend count of 3 the packet goes out at most three times, and a condition met only
		// after the third send still yields false.
		int tries = CopterControl.getInstance().getConfiguration().getResendCount();
		int resendInterval = CopterControl.getInstance().getConfiguration().getResendInter();
		
		
		
		while (tries -- > 0) {
			if (condition.isSatisfied()) {
				return true;
				
			}
			// A link that drops throws IllegalStateException from send, which fails the batch.
			try {
				send(packet);
			} catch (IllegalStateException e) {
				return false;
			}
			try {
				Thread.sleep(resendInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		return false;
	}

	public final void sendBatch(final BasePacket[] packets, final Condition[] conditions,
			final OnSendListener listener) {
		// Packets and conditions pair up by index, so the arrays must be the same length.
		if (packets.length != conditions.length) {
			throw new RuntimeException("每个包必须对应一个条件校验");
		}
        // 检查是否连接
        if (!CopterControl.getInstance().isCopterConnected()) {
            // Without a copter link the failure is reported at once on the calling thread, and no
            // packet is sent, PairSetPacket included.
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }

        // Each call gets a new cached thread pool, so batches from separate calls run side by side
        // rather than in turn.
        new AsyncTask<Void, Void, Boolean>() {

            private Boolean sendAll() {
                for (int i = 0; i < packets.length; i++) {
                    boolean success = sendWithRetry(packets[i], conditions[i]);
                    if (!success) {
                        return false;
                    }
                }
                return true;

            }
            private void finish(Boolean result) {

                super.onPostExecute(result);
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                // Packets go out in array order; the first one whose condition never holds stops
                // the batch and later packets are not sent.
                for (int i = 0; i < packets.length; i++) {
                    boolean success = sendWithRetry(packets[i], conditions[i]);
                    if (!success) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();

                    } else {
                        listener.onFailure();
                    }
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

	/**
	 * 发送需要判断条件的包
	 */
	public final void sendWithCheck(final BasePacket packet, final Condition condition, final OnSendListener listener) {
		// Same gate as send: without a copter link only a PairSetPacket proceeds, otherwise the
		// failure is reported at once.
		if (!CopterControl.getInstance().isCopterConnected() && !(packet instanceof PairSetPacket)) {
			if (listener != null)
				listener.onFailure();
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return retry();
			}
			private Boolean retry() {
				int count = CopterControl.getInstance().getConfiguration().getResendCount();
				int resendInter = CopterControl.getInstance().getConfiguration().getResendInter();

				// Unlike sendWithRetry, any throw from send is printed and the loop goes on;
				// because the sleep sits in the same try, the remaining tries then pass without
				// waiting.
				while (count-- > 0) {
					if (condition.isSatisfied()) {
						return true;
					}
					try {
						// 重发
						send(packet);
						Thread.sleep(resendInter);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				return false;
			}
			private void finish(Boolean res) {

				super.onPostExecute(res);
				if (listener != null) {
					if (res) {
						listener.onSuccess();
					} else {
						listener.onFailure();
					}
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result) {
						listener.onSuccess();

					} else {
						listener.onFailure();
					}
				}
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * 请求飞控发送数据
	 * @param stream		数据类型
	 * @param rate		数据速率
	 * @param count		数据包个数
	 */
	public final void sendRequest(DataStream stream, StreamRate rate, int count) {
		// Goes through send, so the request is subject to the same link and copter checks.
		CommandPacket commandPk = new CommandPacket();
		commandPk.rate = rate;
		// startStop is always 1.
		commandPk.startStop = 1;
		commandPk.stream = stream;
		
		this.send(commandPk);
	}
	
	public final void notifyConnectionChanged(boolean connected) {
		// Only the gbox listeners are told here; UdpConnection.doConnect calls this with true
		// after its socket opens.
		if (connected) {
			for (ConnectionListener l : gboxListeners) {
				l.onConnect();
			}
		} else {
			for (ConnectionListener l : gboxListeners) {
				l.onDisconnect();
			}
		}
	}

}
