/*
 * Maintains one process-wide RFCOMM link to a copter over Bluetooth, keyed by MAC address. A
 * connect request runs a ConnectTask on a single-thread executor. The task opens the socket in the
 * background, then on the main thread starts the packet sender and reader and notifies listeners.
 * Auto-reconnect schedules a ReconnectTask on a Timer. An ACL broadcast receiver records the MAC
 * of a newly linked device and tears the link down on any ACL disconnect. Fields such as socket,
 * mac and connected are written from the executor, Timer and main threads.
 */
package com.elralio.coptersdk.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.ConnectionListener;
import com.elralio.coptersdk.connection.OnConnectionListener;
import com.elralio.coptersdk.util.PrefStore;
import com.elralio.coptersdk.packet.BasePacket;
import com.elralio.coptersdk.packet.PairSetPacket;
import com.elralio.coptersdk.packet2.PacketListener;
import com.elralio.coptersdk.packet2.PacketSender;

import java.io.IOException;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothConnection extends Connection {

    /**
     * Standard Serial Port Profile service UUID, so the copter is reached as a plain serial stream
     * over RFCOMM.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket = null;

    private BluetoothDevice device;

    /**
     * Set true only after a socket connect succeeds, and cleared first in disconnect; isConnected
     * also needs the socket and both streams to be non-null.
     */
    private boolean connected = false;

    /**
     * Last MAC dialled successfully by a ConnectTask or reported by an ACL connect broadcast;
     * ConnectTask compares it with a new request to decide whether to skip reconnecting.
     */
    private String mac;

    private PacketSender sender;

    private PacketListener reader;

    private BroadcastReceiver aclReceiver;

    /**
     * Drives the periodic ReconnectTask; each startAutoConnect cancels it and replaces it.
     */
    private Timer reconnectTimer;

    private boolean reconnecting;
    private boolean pending;

    //线程池对象
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static volatile BluetoothConnection instance = null;

    private BluetoothConnection() {
    }

    /**
     * Double-checked locking. instance is volatile, so another thread never sees a partly built
     * object.
     */
    public static BluetoothConnection getInstance() {
        if (instance == null) {
            synchronized (BluetoothConnection.class){
                if (instance == null){
                    instance = new BluetoothConnection();
                }
            }
        }
        return instance;
    }

    static {
        // Runs once when the class loads, asking the adapter to switch on if it is off; enable()
        // returns without waiting, so the radio may still be starting when the first connect runs.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Override
    public boolean isConnected() {
	// connected is cleared at the start of disconnect, so the link reads as down as soon as
	// teardown begins, even before the streams are closed.
	return connected && socket != null && input != null && output != null;
    }

    @Override
    public String getCurrentMac() {
	return isConnected() ? mac : null;
    }

    @Override
    public final void sendPacket(BasePacket packet) {
	   // sender is assigned only in ConnectTask.onPostExecute; packets sent before that are
	   // dropped.
	   if (sender != null) {
	       sender.enqueue(packet);
	   }
    }

    private static boolean shouldDrop(BasePacket packet) {
	return !CopterControl.getInstance().isCopterConnected() && !(packet instanceof PairSetPacket);
    }

    @Override
    public final void doConnectAsync(String macString, OnConnectionListener connectionListener) {
        // An empty or null address fails fast with an Error rather than an Exception, so a caller
        // catching Exception will not catch it.
        if (TextUtils.isEmpty(macString))
            throw new IllegalAccessError("蓝牙地址不能为空");

        // initResources shuts the executor down and nulls it, so it is rebuilt here on the next
        // request.
        if (executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();

        // Attempts run one after another on the single thread; the params are the MAC and a
        // possibly null listener, which doInBackground reads back by index.
        new ConnectTask().executeOnExecutor(executor, macString, connectionListener);
    }

    @Override
    public final void doConnect(String macString,boolean autoReconnect) {
	if(macString==null){
	    // A null address falls back to the saved one; if that is empty, the non-reconnect path
	    // throws in doConnectAsync, while ReconnectTask skips empty addresses.
	    macString=loadMac();
	}
	if(autoReconnect){
	    startAutoConnect(macString);
	}else{
		doConnectAsync(macString, null);
	}
    }

    @Override
    public void disconnect() {
        connected = false;

        if (reader != null)
            reader.stop();

        if (sender != null)
            sender.stop();

        if (socket != null) {
            try {
                socket.close();
                // Listeners hear of the drop only when an open socket closed without error; the
                // message is handled by ReconnectHandler on its own Looper thread.
                handler.sendEmptyMessage(MSG_DISCONNECT);
                socket = null;
                } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.close();
                output = null;
                } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (input != null) {
            try {
                input.close();
                input = null;
                } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public final void initResources() {
	   if (executor != null) {
            // shutdownNow interrupts a running ConnectTask and discards queued ones;
            // doConnectAsync creates a fresh executor on the next request.
            executor.shutdownNow();
            executor = null;
        }
    }

    private boolean connectSocket(String macString) {

        if (macString == null) {
                return false;
        }

        // The cached device is reused unless the requested address differs from it.
        if (device == null || !device.getAddress().equals(macString))
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macString);

        try {
        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            if (socket == null) {
            return false;
        }

        // Blocking call that runs on the executor thread inside ConnectTask.doInBackground.
        socket.connect();
        output = socket.getOutputStream();
        input = socket.getInputStream();
        // Set last, so isConnected stays false unless the connect succeeded and both streams were
        // obtained.
        connected = true;
        return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed connect, goes through disconnect, which closes
            // whatever was already opened.
            disconnect();
            return false;
        }

    }

    /**
     * 自动重连
     *
     * @param macString mac 地址
     */
    private void startAutoConnect(String macString) {
        // The ACL receiver is registered on CopterControl.context, so init must have run before
        // auto-reconnect starts.
        if (CopterControl.context == null)
            throw new RuntimeException("CopterControl未初始化，请在Application#onCreate方法中调用CopterControl#init()方法");

        registerAclReceiver();
        ReconnectTask mTask = new ReconnectTask(this, macString);
        // First attempt after 2 s, then every 2 s on the Timer's own thread. A new call replaces
        // the earlier timer.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = new Timer();
        reconnectTimer.schedule(mTask, 2000, 2000);
    }

    @Override
    public void removeGboxConnectionListener(ConnectionListener listener) {
	super.removeGboxConnectionListener(listener);

	// The ACL receiver is unregistered once the last listener is removed, if it is registered.
	if (copterListeners.isEmpty() && aclReceiver != null) {
        CopterControl.context.unregisterReceiver(aclReceiver);
        aclReceiver = null;
	}
    }

    @Override
    public void addGboxConnectionListener(ConnectionListener listener) {
	super.addGboxConnectionListener(listener);

	// Adding any listener makes sure ACL events are being watched; repeated calls register the
	// receiver only once.
	registerAclReceiver();
    }

    /**
     * Registers the one ACL receiver, if it is not registered yet.
     */
    private void registerAclReceiver() {
        if (aclReceiver == null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            aclReceiver = new AclReceiver();
            CopterControl.context.registerReceiver(aclReceiver, filter);
        }
    }

    /**
     * 保存mac地址
     */
    public static void saveMac(String mac){
        PrefStore.putString("mac", mac);
    }

    /**
     * 获取mac地址
     */
    private static String loadMac() {
        return PrefStore.getString("mac");
    }

    /**
     * 断连重连Receiver
     */
    final class AclReceiver extends BroadcastReceiver {

        private BluetoothConnection owner = BluetoothConnection.this;

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(bluetoothDevice != null){
                    // The device is not filtered here, so an ACL connect from any device
                    // overwrites mac and the saved address, not only a connect from the copter.
                    owner.mac = bluetoothDevice.getAddress();
                    saveMac(owner.mac);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {//未连接
                // An ACL disconnect from any device tears down the link, which posts
                // MSG_DISCONNECT if the socket was open.
                owner.disconnect();
            }
        }
    }

    private static final int MSG_DISCONNECT = 1;

    /**
     * Built with the no-arg Handler constructor, so it binds to the Looper of the thread that
     * first creates the singleton, and disconnect notifications are delivered on that thread.
     */
    private ReconnectHandler handler = new ReconnectHandler();

    final class ReconnectHandler extends Handler {

        private BluetoothConnection owner = BluetoothConnection.this;

        @Override
        public final void dispatchMessage(Message msg) {
            // The base dispatch runs first; after it, a MSG_DISCONNECT is turned into a false
            // connection-change notification.
            super.dispatchMessage(msg);

            if (msg.what == MSG_DISCONNECT) {
                owner.notifyConnectionChanged(false);
            }
        }

    }

    final class ConnectTask extends AsyncTask<Object, Object, Boolean> {

        private BluetoothConnection owner = BluetoothConnection.this;

        private OnConnectionListener listener;
        /**
         * Separates a newly opened socket from the already-connected-to-same-MAC case; in that
         * case the result is true, but the existing sender and reader are kept and not restarted.
         */
        private boolean success = false;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Log.d(ConnectTask.this.getClass().getSimpleName(), "任务开始");
            String macString = (String) params[0];
            // The listener may be null, as when doConnect passes none.
            listener = (OnConnectionListener) params[1];

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                BluetoothAdapter.getDefaultAdapter().enable();

            if (owner.isConnected()) {        //如果已连接, 看看是否要连的蓝牙地址是否与当前地址一致
                // Example: when linked to A, a request for A returns at once; a request for B
                // first closes A and then dials B.
                if (macString.equals(owner.mac)) {
                    Log.d(ConnectTask.this.getClass().getSimpleName(), "请求连接相同的mac");
                    return true;
                }
                Log.d(ConnectTask.this.getClass().getSimpleName(), "请求连接不同的mac");
                owner.disconnect();
            }
            Log.d(ConnectTask.this.getClass().getSimpleName(), "开始连接 mac = " + macString);
            if (owner.connectSocket(macString)) {
                owner.mac = macString;
                success = true;
                Log.d(ConnectTask.this.getClass().getSimpleName(), "任务结束1 成功");
                return true;
            } else
                return false;

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread; listeners are told of a connection in both
            // the new-socket and same-MAC cases, but never on failure.
            if(result) {
                if (success) {
                    owner.sender = PacketSender.getInstance(owner);
                    owner.reader = PacketListener.start(owner);
                }
                owner.notifyConnectionChanged(true);
            }

            if (listener != null) {
                if (result)
                    listener.onSuccess();
                else
                    listener.onFailure();
            }
            Log.d(ConnectTask.this.getClass().getSimpleName(), "任务结束2");
        }
    }
}
