/*
 * Stand-in for the BLE library's write response (the library is not served by any registry).
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    /** 0 when the frame was written. */
    void onResponse(int code);
}
