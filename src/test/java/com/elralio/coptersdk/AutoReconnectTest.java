/*
 * Checks that BluetoothConnection reconnects to a saved address only while the app's process is in
 * the foreground, that ACL broadcasts save or drop an address, and that a repeated doConnect
 * leaves a single reconnect timer. inFront sets the process importance through the shadow
 * ActivityManager, which is how the reconnect logic sees foreground or background. The steps
 * depend on their order. The address is saved, the app is put in the background and left for 4.5 s
 * with no socket opened, then it is brought to the front and the test awaits a link. After that
 * come an ACL connect and disconnect for another device, and finally a second doConnect whose
 * timer count is compared.
 */
package com.elralio.coptersdk;

import static com.elralio.coptersdk.CopterRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.elralio.coptersdk.connection.bluetooth.BluetoothConnection;
import com.elralio.coptersdk.packet.HeartbeatPacket;
import com.elralio.coptersdk.stubs.ShadowCopterDevice;
import com.elralio.coptersdk.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Reconnecting by itself; its timer outlives the test, so it is the only test of its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReconnectTest {

    /**
     * Built per test; its constructor clears the SDK singletons left by any earlier sandbox use.
     */
    private final CopterRig rig = new CopterRig();

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Replaces the process list with just this app, marked foreground or cached.
     */
    private void inFront(boolean foreground) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(rig.app.getPackageName(), 1, null);
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) rig.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void savedAddressIsRetriedWhileInFrontAndAclBroadcastsSaveOrDropIt() throws Exception {
        BluetoothConnection link = BluetoothConnection.getInstance();
        ShadowCopterDevice.copters.put(CopterRig.MAC, rig.copter);
        BluetoothConnection.saveMac(CopterRig.MAC);
        // Sent with no link open; the test goes on only if this does not throw.
        link.sendPacket(new HeartbeatPacket()); // before any link: dropped
        inFront(false);
        link.doConnect(null, true);
        // No socket after 4.5 s in the background shows that the timer made no connection attempt
        // in that span.
        Thread.sleep(4500);
        assertTrue("no try while in the background", ShadowCopterDevice.sockets.isEmpty());

        inFront(true);
        await("linked", () -> link.isConnected(), 4000);
        assertEquals(CopterRig.MAC, link.getCurrentMac());

        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        // Broadcast receivers run on the main looper, so the saved address changes only after it
        // is idled.
        CopterRig.idle();
        assertEquals("00:11:22:33:44:88", PrefStore.getString("mac"));

        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        CopterRig.idle();
        assertTrue(!link.isConnected());
        // A second socket shows that a new link was opened rather than the first surviving.
        await("relinked", () -> link.isConnected() && ShadowCopterDevice.sockets.size() == 2, 4000);

        // Counted before the second doConnect, so an added timer must be offset by the first one
        // ending.
        long timers = timerThreads();
        link.doConnect(null, true); // again: its timer replaces the first one
        await("one reconnect timer", () -> timerThreads() == timers, 4000);
    }

    /**
     * Counts threads named by java.util.Timer's default "Timer-" naming.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
