/*
 * getRemoteDevice returns a BluetoothDevice for any valid address without contacting the device,
 * and throws IllegalArgumentException for a malformed address.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BtDeviceUtil {
    /** The classic-BT side of the watch: the same address as its BLE side. */
    public static BluetoothDevice getDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }
}
