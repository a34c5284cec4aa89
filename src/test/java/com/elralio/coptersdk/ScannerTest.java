/*
 * Runs DeviceScanner against the Robolectric Bluetooth adapter. restartDiscovery starts discovery,
 * the test then sends the found and finished broadcasts the host would send, and the callback and
 * getDevices show which devices were kept.
 */
package com.elralio.coptersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elralio.coptersdk.connection.bluetooth.DeviceScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finding copters: a discovery reports the devices named as the copter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void discoveryReportsOnlyCopters() {
        CopterRig rig = new CopterRig();
        final List<String> told = Collections.synchronizedList(new ArrayList<>());
        DeviceScanner scanner = new DeviceScanner(new DeviceScanner.ScanCallback() {
            @Override
            public void onDeviceFound() {
                told.add("found");
            }

            @Override
            public void onScanFinished() {
                told.add("finished");
            }
        });
        scanner.restartDiscovery();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());

        // what the host broadcasts as its discovery sees a copter and a headset
        BluetoothDevice copter = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(copter).setName("ELRALIO UAV");
        shadowOf(headset).setName("Headset");
        // The headset goes first, so a scanner that kept every device would add a "found" before
        // the copter's.
        for (BluetoothDevice device : new BluetoothDevice[]{headset, copter}) {
            rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        CopterRig.idle();

        // One "found", for the copter only, then "finished" once discovery ends, in that order.
        assertEquals(List.of("found", "finished"), told);
        // getDevices holds the copter alone, because the headset was dropped by its name.
        assertEquals(List.of(copter), new ArrayList<>(scanner.getDevices()));
    }
}
