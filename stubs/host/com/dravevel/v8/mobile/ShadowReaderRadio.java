/*
 * Stand-in for the phone's Bluetooth radio (a Robolectric shadow, listed in
 * robolectric.properties): discovery finds every ReaderHost within reach.
 */
package com.dravevel.v8.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowReaderRadio extends ShadowBluetoothAdapter {
    /**
     * Android reports found devices and the finish later, asynchronously; this stub sends them all
     * before it returns true.
     */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        for (ReaderHost reader : ReaderHost.sReaders) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address))
                    .putExtra(BluetoothDevice.EXTRA_NAME, reader.name)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, reader.rssi));
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
