/*
 * Eager singleton whose connect asks Android to bond only with a device that is not bonded yet. It
 * logs, with the address, createBond's boolean, which says whether bonding started.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Starts the classic-BT link to the watch through Android's API: bonding brings up the link, and
 * the watch then reports its BT state (0xBD type 3).
 */
public class BtClassicManager {
    private static final BtClassicManager INSTANCE = new BtClassicManager();

    public static BtClassicManager getInstance() {
        return INSTANCE;
    }

    public void connect(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.d("BtClassicManager", "createBond " + device.getAddress() + ": " + device.createBond());
        }
    }
}
