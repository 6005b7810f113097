/*
 * Single callback with a connection attempt's result code, the GATT profile and an isoadModel
 * flag.
 */
package com.veepoo.protocol.listener.base;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface IConnectResponse {
    /** code 0 when connected. */
    void connectState(int code, BleGattProfile profile, boolean isoadModel);
}
