/*
 * Stand-in for the JieLi chip SDK's watch callback (the SDK is not served by any registry).
 */
package com.jieli.jl_rcsp.interfaces.watch;

import android.bluetooth.BluetoothDevice;

public abstract class OnWatchCallback {
    /** code 0 when the watch's file system is ready. */
    public void onWatchSystemInit(int code) {
    }

    public void onResourceUpdateUnfinished(BluetoothDevice device) {
    }

    public void onMandatoryUpgrade(BluetoothDevice device) {
    }
}
