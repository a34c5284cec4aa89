/*
 * Finds nearby copters by Bluetooth discovery, keeping only devices whose advertised name matches
 * TARGET_NAME. Constructing a scanner registers a broadcast receiver and shuts down
 * BluetoothConnection's connect executor. restartDiscovery clears the saved MAC, drops any current
 * link and starts a fresh scan. Matching devices are added to a live list and reported through
 * ScanCallback, followed by a final call when discovery ends.
 */
package com.elralio.coptersdk.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elralio.coptersdk.CopterControl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 负责搜索设备
 */
public final class DeviceScanner {

    /**
     * Compared with equals, so the match is exact and case-sensitive.
     */
    private static String TARGET_NAME = "ELRALIO UAV";

    /**
     * Holds BluetoothDevice objects; getDevices returns this same list, so callers see later
     * additions and clears.
     */
    private Collection devices = new ArrayList();
    private BluetoothAdapter adapter;
    private BluetoothConnection connection;
    private BroadcastReceiver receiver;
    private ScanCallback callback;

    /**
     * 蓝牙搜索的监听器
     */
    public interface ScanCallback {
        void onDeviceFound();

        void onScanFinished();
    }

    public DeviceScanner(ScanCallback callback) {
        this.callback = callback;
        register();
    }

    private void register() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            BluetoothAdapter.getDefaultAdapter().enable();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The ACL actions are subscribed to, but onReceive only acts on found and
        // discovery-finished broadcasts.
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        receiver = new ScanReceiver();
        CopterControl.context.registerReceiver(receiver, filter);

        adapter = BluetoothAdapter.getDefaultAdapter();

        connection = BluetoothConnection.getInstance();
        // Shutting the connect executor here cancels any ConnectTask that is running or queued;
        // doConnectAsync creates a new one when needed.
        connection.initResources();
    }

    //开启设备搜索
    public void restartDiscovery(){

        // Clearing the saved address means a later doConnect with a null MAC finds nothing to
        // reuse.
        BluetoothConnection.saveMac("");
        if (connection.isConnected())
            connection.disconnect();

        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        devices.clear();
        // startDiscovery returns at once; results arrive later as ACTION_FOUND broadcasts handled
        // by ScanReceiver.
        adapter.startDiscovery();
    }

    final class ScanReceiver extends BroadcastReceiver {

        private DeviceScanner scanner;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // getName can return null for an unnamed device; calling equals on the constant
                // handles that case without a null check.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the copter's own name counts as a find.
                if (TARGET_NAME.equals(device.getName())) {
                    devices.add(device);
                    callback.onDeviceFound();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                callback.onScanFinished();
            }
        }
    }

    public Collection getDevices() {
        return devices;
    }

    private static void pauseScan() {

    }

    private static void resumeScan() {

    }
}
