/*
 * Keeps one process-wide map from a device's address string to its BluetoothGatt, reached through
 * getInstance(). Callers put a gatt on connect, look it up by MAC, and remove it by gatt or by
 * MAC; a second put for the same address replaces the first.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 类的功能描述：保存已连接的设备
 */
public class ConnectedGattManager {

    /**
     * Keys come from getDevice().getAddress(), so getConnectedGatt and removeGatt must be given
     * the address in that same string form.
     */
    private ConcurrentHashMap<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();

    private ConnectedGattManager() {
    }

    private static class Holder {
        /**
         * Holder idiom: the instance is built on the first getInstance() call, and JVM class
         * initialisation makes sure it is built once.
         */
        private static final ConnectedGattManager INSTANCE = new ConnectedGattManager();
    }

    public static ConnectedGattManager getInstance() {
        return Holder.INSTANCE;
    }

    public void putConnectedGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            System.out.println("=========> putConnectedGatt <========= Gatt is " + bluetoothGatt.getDevice().toString());
            String address = bluetoothGatt.getDevice().getAddress();
            this.mGatts.put(address, bluetoothGatt);
        } else {
            System.out.println("=========> putConnectedGatt <========= Gatt is null ");
        }

    }

    public void removeConnectGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            String address = bluetoothGatt.getDevice().getAddress();
            System.out.println("=========> removeConnectGatt <========= Gatt is " + address);
            this.mGatts.remove(address);
        } else {
            System.out.println("=========> removeConnectGatt <========= Gatt is null ");
        }

    }

    public BluetoothGatt getConnectedGatt(String mac) {
        // A null or empty mac returns null without touching the map, which also keeps a null key
        // away from ConcurrentHashMap, where it would throw.
        if (!TextUtils.isEmpty(mac)) {
            return this.mGatts.get(mac);
        }
        return null;
    }

    public void removeGatt(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            this.mGatts.remove(mac);
        }
    }

    //清除缓存的设备
    public void clearGatts() {
        this.mGatts.clear();
    }


}
