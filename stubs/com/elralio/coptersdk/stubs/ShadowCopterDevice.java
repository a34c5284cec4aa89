package com.elralio.coptersdk.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Bluetooth host (Robolectric shadow): the socket that the SDK creates for a device
 * is served by the stand-in copter placed at that address; with none there, connecting fails as
 * with a device out of range.
 */
@Implements(BluetoothDevice.class)
public class ShadowCopterDevice extends ShadowBluetoothDevice {

    /** Stand-in copters by the address they answer at. */
    public static final Map<String, StandInCopter> copters = new ConcurrentHashMap<>();

    /** Every socket created, in order. */
    public static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
            throws IOException, InterruptedException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device)
                .createInsecureRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket link = shadowOf(socket);
        StandInCopter copter = copters.get(device.getAddress());
        if (copter == null) {
            socket.close(); // so connect() fails, as with no device in range
        } else {
            copter.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
        }
        sockets.add(socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
