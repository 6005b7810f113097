/*
 * Stand-in for the BLE library's read response (the library is not served by any registry).
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
