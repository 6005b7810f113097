/*
 * Stand-in for the BLE library's client (the library is not served by any registry). Every call
 * goes to the shared connection of its address (BleConnectWorker); responses arrive on the main
 * looper.
 */
package com.inuker.bluetooth.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;

import java.util.UUID;

public class BluetoothClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Completes with 0 and the BleGattProfile under BleConnectWorker.EXTRA_GATT_PROFILE, or a negative code. */
    public void connect(String mac, BleGeneralResponse response) {
        BleConnectWorker.of(context, mac).connect(response);
    }

    public void disconnect(String mac) {
        BleConnectWorker worker = BleConnectWorker.find(mac);
        if (worker != null) {
            worker.disconnect();
        }
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        BleConnectWorker worker = BleConnectWorker.find(mac);
        boolean written = worker != null && worker.writeCharacteristic(service, character, value);
        if (response != null) {
            mainHandler.post(() -> response.onResponse(written ? 0 : -1));
        }
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        BleConnectWorker worker = BleConnectWorker.find(mac);
        // Only the characteristic is passed on and the service argument is ignored, whereas a GATT
        // read addresses the characteristic within the given service.
        byte[] value = worker == null ? null : worker.readCharacteristic(character);
        mainHandler.post(() -> response.onResponse(value == null ? -1 : 0, value));
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        BleConnectWorker worker = BleConnectWorker.find(mac);
        boolean on = worker != null && worker.addNotify(service, character, response);
        mainHandler.post(() -> response.onResponse(on ? 0 : -1));
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        BleConnectWorker.of(context, mac).registerConnectStatusListener(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        BleConnectWorker.of(context, mac).unregisterConnectStatusListener(listener);
    }
}
