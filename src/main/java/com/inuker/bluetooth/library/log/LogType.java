/*
 * Names the BLE log kinds (writes, characteristic changes and connection events), each with the
 * file it goes to.
 */
package com.inuker.bluetooth.library.log;

/**
 * The kinds of BLE log, one file each.
 */
public enum LogType {
    BLE_WRITE("ble_write.txt"),
    BLE_CHANGE("ble_change.txt"),
    BLE_CONNECT("ble_connect.txt");

    private final String fileName;

    LogType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
