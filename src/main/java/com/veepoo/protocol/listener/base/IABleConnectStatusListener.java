package com.veepoo.protocol.listener.base;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;

/**
 * BLE link status of one address: 16 connected, 32 disconnected.
 */
public interface IABleConnectStatusListener extends BleConnectStatusListener {
}
