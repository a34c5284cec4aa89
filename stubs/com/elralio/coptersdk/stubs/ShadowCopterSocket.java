package com.elralio.coptersdk.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * STAND-IN for the Bluetooth host (Robolectric shadow): on a device, closing a socket ends a read
 * blocked on it; Robolectric's socket does not, so this one also closes the end that feeds it.
 */
@Implements(BluetoothSocket.class)
public class ShadowCopterSocket extends ShadowBluetoothSocket {

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
