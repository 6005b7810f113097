/*
 * Stand-in for the BLE library's connection worker (the library is not served by any registry).
 * One worker per address, shared by every BluetoothClient; it carries frames to and from the watch
 * stand-in (standin.Watch) instead of a radio. Callbacks arrive on the main looper.
 */
package com.inuker.bluetooth.library.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.ConnectedGattManager;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.request.BleJLDeviceAuthRequest;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.jieli.JLConstants;
import com.inuker.bluetooth.library.jieli.RcspAuthManager;
import com.inuker.bluetooth.library.jieli.sender.JLBleDataManager;
import com.inuker.bluetooth.library.log.VPLocalLogger;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import dorbenix.ConvertHelper;
import standin.Watch;

public class BleConnectWorker {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_SERVICE_DISCOVERED = 19;
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECT = 32;
    public static final String EXTRA_GATT_PROFILE = "extra.gatt.profile";

    private static final Map<String, BleConnectWorker> WORKERS = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String mac;
    private final List<NotifyEntry> notifyResponses = new CopyOnWriteArrayList<>();
    private final List<BleConnectStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private volatile int status = STATUS_DISCONNECTED;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private Watch watch;

    private BleConnectWorker(Context context, String mac) {
        this.context = context.getApplicationContext();
        this.mac = mac;
    }

    public static BleConnectWorker of(Context context, String mac) {
        return WORKERS.computeIfAbsent(mac, key -> new BleConnectWorker(context, key));
    }

    /** The worker of an address, or null when nothing ever connected to it. */
    public static BleConnectWorker find(String mac) {
        return WORKERS.get(mac);
    }

    public void connect(BleGeneralResponse response) {
        BleGeneralResponse done = (code, data) -> mainHandler.post(() -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_GATT_PROFILE, code == 0 ? watch.profile() : null);
            response.onResponse(code, bundle);
            if (code == 0) {
                for (BleConnectStatusListener listener : statusListeners) {
                    listener.onConnectStatusChanged(mac, STATUS_CONNECTED);
                }
            }
        });
        if (status == STATUS_SERVICE_DISCOVERED) {
            done.onResponse(0, null);
            return;
        }
        watch = Watch.get(mac);
        if (watch == null) {
            mainHandler.post(() -> response.onResponse(-1, null));
            return;
        }
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
        // The GATT callback is empty. This stub marks the link up and reports it itself, where a
        // real connection learns of connection and service discovery through these callbacks.
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
        });
        ConnectedGattManager.getInstance().putConnectedGatt(gatt);
        status = STATUS_SERVICE_DISCOVERED;
        VPLocalLogger.bleConnectLog("connected " + mac);
        if (watch.profile().containsService(JLConstants.JL_UUID_SERVICE)) {
            new BleJLDeviceAuthRequest((code, data) -> {
                if (code != 0) {
                    disconnect();
                }
                done.onResponse(code, null);
            }).process(this);
        } else {
            done.onResponse(0, null);
        }
    }

    /** Drops the link, as a disconnect call or the watch going away does. */
    public void disconnect() {
        if (status == STATUS_DISCONNECTED) {
            return;
        }
        status = STATUS_DISCONNECTED;
        notifyResponses.clear();
        ConnectedGattManager.getInstance().removeConnectGatt(gatt);
        RcspAuthManager.getInstance().onLinkClosed(gatt);
        gatt.close();
        VPLocalLogger.bleConnectLog("disconnected " + mac);
        mainHandler.post(() -> {
            for (BleConnectStatusListener listener : statusListeners) {
                listener.onConnectStatusChanged(mac, STATUS_DISCONNECT);
            }
        });
    }

    public int getCurrentStatus() {
        return status;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public int getMtu() {
        // Fixed at 23, the BLE default ATT MTU, whereas a real link reports whatever MTU was
        // negotiated.
        return 23;
    }

    /** Hands the frame to the watch; false when the link is down. */
    public boolean writeCharacteristic(UUID service, UUID character, byte[] value) {
        if (status != STATUS_SERVICE_DISCOVERED) {
            return false;
        }
        VPLocalLogger.bleWriteLog(ConvertHelper.byte2HexForShow(value));
        watch.onWrite(character, value);
        if (JLConstants.JL_UUID_WRITE.equals(character)) {
            JLBleDataManager.getInstance().wakeupSendThread(gatt, service, character, BluetoothGatt.GATT_SUCCESS, value);
        }
        return true;
    }

    /** The value of a readable characteristic, or null when the link is down or it has none. */
    public byte[] readCharacteristic(UUID character) {
        return status == STATUS_SERVICE_DISCOVERED ? watch.onRead(character) : null;
    }

    /** A response already registered on the characteristic stays registered once. */
    public boolean addNotify(UUID service, UUID character, BleNotifyResponse response) {
        if (status != STATUS_SERVICE_DISCOVERED) {
            return false;
        }
        if (notifyResponses.stream().noneMatch(entry -> entry.response == response && entry.character.equals(character))) {
            notifyResponses.add(new NotifyEntry(service, character, response));
        }
        return true;
    }

    /** A frame that the watch sends on one of its characteristics. */
    public void onCharacteristicChanged(UUID character, byte[] value) {
        if (status != STATUS_SERVICE_DISCOVERED) {
            return;
        }
        VPLocalLogger.onCharacteristicChanged(value);
        for (NotifyEntry entry : notifyResponses) {
            // Entries match on the characteristic alone and report their own registered service,
            // whereas a real notification comes from one characteristic of one service.
            if (entry.character.equals(character)) {
                mainHandler.post(() -> entry.response.onNotify(entry.service, character, value));
            }
        }
    }

    public void registerConnectStatusListener(BleConnectStatusListener listener) {
        statusListeners.add(listener);
    }

    public void unregisterConnectStatusListener(BleConnectStatusListener listener) {
        statusListeners.remove(listener);
    }

    private static class NotifyEntry {
        final UUID service;
        final UUID character;
        final BleNotifyResponse response;

        NotifyEntry(UUID service, UUID character, BleNotifyResponse response) {
            this.service = service;
            this.character = character;
            this.response = response;
        }
    }
}
