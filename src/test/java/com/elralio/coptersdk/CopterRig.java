package com.elralio.coptersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.elralio.coptersdk.bean.LatLng;
import com.elralio.coptersdk.connection.Connection;
import com.elralio.coptersdk.connection.OnConnectionListener;
import com.elralio.coptersdk.connection.PacketListenerEntry;
import com.elralio.coptersdk.connection.bluetooth.BluetoothConnection;
import com.elralio.coptersdk.packet2.PacketSender;
import com.elralio.coptersdk.stubs.ShadowCopterDevice;
import com.elralio.coptersdk.stubs.StandInCopter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: the app's side (init, connect as an app does) against a stand-in copter, and a
 * clean slate between tests, since the SDK's singletons outlive a test inside one sandbox.
 */
public final class CopterRig {

    public static final String MAC = "00:11:22:33:44:55";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInCopter copter = new StandInCopter();
    public final CopterControl control;

    public CopterRig() {
        CopterControl earlier = (CopterControl) reset(CopterControl.class, null, "instance");
        if (earlier != null) {
            earlier.connected = false; // its timer goes on, but loses no copter now
        }
        reset(FollowControl.class, null, "instance");
        reset(LocationHelper.class, null, "instance");
        LocationHelper.lastLocation = new LatLng(); // the phone has no fix yet
        // registered with an earlier test's app, which is gone
        reset(BluetoothConnection.class, BluetoothConnection.getInstance(), "aclReceiver");
        CopterControl.sharedRcState = null;
        Connection.packetListeners.clear();
        PacketListenerEntry.preferences = null;
        PacketSender.sendAll = true;
        control = CopterControl.getInstance();
        control.init(app);
    }

    /** Connects by Bluetooth to the stand-in copter and waits until its RC state is in. */
    public CopterRig connect() {
        ShadowCopterDevice.copters.put(MAC, copter);
        Outcome linked = new Outcome();
        Connection.getInstance().connect(MAC, linked);
        assertTrue("connect failed", linked.await());
        // The first RC report becomes the shared stick state; wait for the copter's next one.
        await("RC state", () -> CopterControl.sharedRcState != null && control.rcState != CopterControl.sharedRcState);
        return this;
    }

    /**
     * Waits for the SDK's background sends of this test to run out, then ends the link and the
     * copter and waits for the SDK's read thread to end.
     */
    public void close() throws Exception {
        await("background tasks", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getMethodName().equals("doInBackground")) {
                        return false;
                    }
                }
            }
            return true;
        }, 25000);
        Connection connection = Connection.getInstance();
        if (connection.isConnected()) {
            connection.disconnect();
        }
        copter.stop();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("消息接收线程".equals(thread.getName())) {
                thread.join(3000);
            }
        }
        connection.copterConnected = false;
        ShadowCopterDevice.copters.clear();
        ShadowCopterDevice.sockets.clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        await(what, condition, 15000);
    }

    public static void await(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What an app's listener was told. */
    public static final class Outcome implements OnSendListener, OnWriteListener, OnResultListener,
            OnConnectionListener {
        private volatile Boolean success;
        private volatile Bundle bundle;
        public final List<Long> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFailure() {
            success = false;
        }

        @Override
        public void onProgress(long count, long total) {
            progress.add(count);
        }

        @Override
        public void onResult(Bundle bundle) {
            this.bundle = bundle;
            success = bundle != null;
        }

        /** Waits for the outcome: true for success. */
        public boolean await() {
            CopterRig.await("outcome", () -> success != null, 30000);
            return success;
        }

        public Bundle bundle() {
            await();
            return bundle;
        }
    }

    private static Object reset(Class<?> type, Object owner, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object earlier = f.get(owner);
            f.set(owner, null);
            return earlier;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
