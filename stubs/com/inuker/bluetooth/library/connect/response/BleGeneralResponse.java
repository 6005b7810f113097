/*
 * Stand-in for the BLE library's general response (the library is not served by any registry).
 */
package com.inuker.bluetooth.library.connect.response;

import android.os.Bundle;

public interface BleGeneralResponse {
    void onResponse(int code, Bundle data);
}
