/*
 * Stand-in for the maker's wrapper of the JieLi chip's device authentication (not served by any
 * registry). Authentication passes only for the device of the gatt the manager was bound to, and
 * lasts as long as that link.
 */
package com.inuker.bluetooth.library.jieli;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.jl_bt_ota.util.BluetoothUtil;

public class RcspAuthManager {
    private static final RcspAuthManager INSTANCE = new RcspAuthManager();
    private BluetoothGatt gatt;
    private boolean authPass;
    private RcspAuthListener listener;

    public interface RcspAuthListener {
        void onRcspAuthSuccess();

        void onRcspAuthFailed();
    }

    public static RcspAuthManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager to a connection; a new device must authenticate again. */
    public void init(BluetoothGatt gatt) {
        if (this.gatt == null || gatt == null || !BluetoothUtil.deviceEquals(this.gatt.getDevice(), gatt.getDevice())) {
            authPass = false;
        }
        this.gatt = gatt;
    }

    /** The bound device's link closed: its authentication ends with it. */
    public void onLinkClosed(BluetoothGatt gatt) {
        if (this.gatt == gatt) {
            init(null);
        }
    }

    public boolean isAuthPass() {
        return authPass;
    }

    public void setRcspAuthListener(RcspAuthListener listener) {
        this.listener = listener;
    }

    public void startAuth(BluetoothDevice device, RcspAuthListener listener) {
        authPass = gatt != null && BluetoothUtil.deviceEquals(gatt.getDevice(), device);
        if (authPass) {
            listener.onRcspAuthSuccess();
        } else {
            listener.onRcspAuthFailed();
        }
    }
}
