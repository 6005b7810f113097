/*
 * Receives the outcome of one queued write, together with its device, service, characteristic and
 * data.
 */
package com.inuker.bluetooth.library.jieli.sender;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface OnWriteDataCallback {
    void onBleResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean result, byte[] data);
}
