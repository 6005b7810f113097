/*
 * Keeps one shared manager that copies the GATT and device from the connection worker given to
 * init, and sends writes to the Jieli write characteristic. Asynchronous writes go through
 * addSendTask, which queues them on a SendBleDataThread only when that thread is running and the
 * target matches the GATT's device; otherwise the callback gets false at once. Write results come
 * back in through wakeupSendThread. Call init before any method that uses the worker or GATT, and
 * startSendDataThread before queued writes can succeed.
 */
package com.inuker.bluetooth.library.jieli.sender;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.inuker.bluetooth.library.connect.BleConnectWorker;
import com.inuker.bluetooth.library.jieli.JLConstants;
import com.jieli.jl_bt_ota.util.BluetoothUtil;

import java.util.UUID;

public class JLBleDataManager implements IBleOp {
    private static final String TAG = JLBleDataManager.class.getSimpleName() + "-杰理-";
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BleConnectWorker worker;

    private SendBleDataThread mSendBleDataThread;
    private int mtu;
    /**
     * Default callback for writeDataByBleAsync(byte[]); it discards every result, including the
     * immediate false from addSendTask.
     */
    private final OnWriteDataCallback callback = new OnWriteDataCallback() {
        @Override
        public void onBleResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean result, byte[] data) {

        }
    };

    private JLBleDataManager() {
    }

    public static JLBleDataManager getInstance() {
        return ClassHolder.INSTANCE;
    }


    @Override
    public int getBleMtu() {
        // Reads the MTU from the worker, so init must have run first; this is separate from the
        // mtu field kept by setMtu.
        return worker.getMtu();
    }

    /**
     * 蓝牙连接后初始化这个类。
     *
     * @param bleConnectWorker 连接对象
     */
    public void init(BleConnectWorker bleConnectWorker) {
        this.worker = bleConnectWorker;
        this.gatt = bleConnectWorker.getBluetoothGatt();
        this.device = bleConnectWorker.getBluetoothDevice();
        Log.e(TAG, "初始化杰理蓝牙数据管理类, Device[" + device.getName() + "," + device.getAddress() + "] Gatt = " + gatt.toString());
    }

    @Override
    public boolean writeDataByBle(BluetoothGatt gatt, UUID serviceID, UUID characteristic, byte[] data) {
        // The gatt argument is not used; the write goes through the worker passed to init, and its
        // boolean is returned as is.
        return worker.writeCharacteristic(serviceID, characteristic, data);
    }

    private void writeDataByBleAsync(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnWriteDataCallback callback) {
        addSendTask(device, serviceUUID, characteristicUUID, data, callback);
    }

    public void writeDataByBleAsync(byte[] data, OnWriteDataCallback callback) {
        addSendTask(device, JLConstants.JL_UUID_SERVICE, JLConstants.JL_UUID_WRITE, data, callback);
    }


    public void writeDataByBleAsync(byte[] data) {
        addSendTask(device, JLConstants.JL_UUID_SERVICE, JLConstants.JL_UUID_WRITE, data, callback);
    }

    /**
     * 将任务添加到发送线程里面
     */
    private void addSendTask(BluetoothDevice pDevice, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnWriteDataCallback bleCallback) {
        boolean ret = false;
        // Null checks come first so gatt.getDevice() is only called on a set GATT; a task is
        // queued only for the device of the GATT that init recorded.
        if ((mSendBleDataThread != null) && (gatt != null) && BluetoothUtil.deviceEquals(pDevice, gatt.getDevice())) {
            ret = mSendBleDataThread.addSendTask(gatt, serviceUUID, characteristicUUID, data, bleCallback);
        }
        // Covers every case where nothing was queued, so the caller always hears back: it gets
        // false with the same UUIDs and data.
        if (!ret) {
            bleCallback.onBleResult(pDevice, serviceUUID, characteristicUUID, false, data);
        }
    }

    /**
     * 唤醒发送线程
     */
    public void wakeupSendThread(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, int status, byte[] data) {
        if (mSendBleDataThread != null) {
            // This task only carries a finished write's result and status into the thread, so it
            // needs no callback.
            SendBleDataThread.BleSendTask task = new SendBleDataThread.BleSendTask(gatt, serviceUUID, characteristicUUID, data, null);
            task.setStatus(status);
            mSendBleDataThread.wakeupSendThread(task);
        }
    }

    /**
     * 启动发送线程
     */
    public void startSendDataThread() {
        // An existing thread is stopped and its reference cleared first, so the check below always
        // creates a fresh thread.
        if (mSendBleDataThread != null) {
            stopSendDataThread();
        }
        if (mSendBleDataThread == null) {
            mSendBleDataThread = new SendBleDataThread(this, new OnThreadStateListener() {
                @Override
                public void onStart(long threadId, String threadName) {

                }

                @Override
                public void onEnd(long threadId, String threadName) {
                    // Clears the reference when the thread finishes, so the next start creates a
                    // new one.
                    mSendBleDataThread = null;
                }
            });
            mSendBleDataThread.start();
        }
    }

    /**
     * 停止发送线程
     */
    public void stopSendDataThread() {
        if (mSendBleDataThread != null) {
            mSendBleDataThread.stopThread();
            // The reference is dropped right after asking the thread to stop, without waiting for
            // it to end.
            mSendBleDataThread = null;
        }
    }

    /**
     * Returns only what setMtu stored, 0 until then; getBleMtu asks the worker instead.
     */
    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        Log.e(TAG, "设置mtu值：" + mtu);
        this.mtu = mtu;
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class ClassHolder {
        private static final JLBleDataManager INSTANCE = new JLBleDataManager();
    }
}
