/*
 * Stand-in for a remote Bluetooth device (a Robolectric shadow, listed in robolectric.properties):
 * an RFCOMM socket to the serial port of a ReaderHost is answered by that reader; any other
 * socket fails to connect.
 */
package com.dravevel.v8.mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        for (ReaderHost reader : ReaderHost.sReaders) {
            if (reader.address.equals(device.getAddress()) && SERIAL_PORT.equals(uuid)) {
                // Unlike Android, the reader starts answering at creation, not at connect().
                reader.answer(socket);
                return socket;
            }
        }
        // nothing answers: connect() throws
        socket.close();
        return socket;
    }
}
