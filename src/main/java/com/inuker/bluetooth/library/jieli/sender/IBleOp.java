/*
 * The two link operations the send thread relies on: reading the negotiated MTU and starting a
 * characteristic write on a given GATT connection.
 */
package com.inuker.bluetooth.library.jieli.sender;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The BLE operations that the send thread needs.
 */
public interface IBleOp {
    int getBleMtu();

    /** true when the write was started. */
    boolean writeDataByBle(BluetoothGatt gatt, UUID serviceID, UUID characteristic, byte[] data);
}
