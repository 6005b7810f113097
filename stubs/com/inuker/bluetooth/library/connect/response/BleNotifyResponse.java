/*
 * Stand-in for the BLE library's notification response (the library is not served by any registry).
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onNotify(UUID service, UUID character, byte[] value);

    /** 0 once notifications are on. */
    void onResponse(int code);
}
