/*
 * Stand-in for the JieLi chip SDK's Bluetooth helpers (the SDK is not served by any registry).
 */
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {
    /** Same device: both given and with the same address. */
    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }
}
