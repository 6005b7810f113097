/*
 * Stand-in for the BLE library's connection status listener (the library is not served by any
 * registry).
 */
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    /** status is BleConnectWorker.STATUS_CONNECTED (16) or STATUS_DISCONNECT (32). */
    void onConnectStatusChanged(String mac, int status);
}
