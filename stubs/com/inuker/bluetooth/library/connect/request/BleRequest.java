/*
 * Stand-in for the BLE library's request base (the library is not served by any registry): a step
 * that a connection runs, completing once with a code.
 */
package com.inuker.bluetooth.library.connect.request;

import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;

public abstract class BleRequest {
    protected BleConnectWorker mWorker;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BleGeneralResponse mResponse;
    private boolean completed;

    public BleRequest(BleGeneralResponse response) {
        mResponse = response;
    }

    public void process(BleConnectWorker worker) {
        mWorker = worker;
        processRequest();
    }

    public abstract void processRequest();

    public int getCurrentStatus() {
        return mWorker.getCurrentStatus();
    }

    /**
     * No timeout here: a request its subclass never completes never answers, unlike the library's
     * timed requests.
     */
    public void onRequestCompleted(int code) {
        if (!completed) {
            completed = true;
            mResponse.onResponse(code, null);
        }
    }
}
