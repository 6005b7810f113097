/*
 * Serializes BLE characteristic writes on one background thread. Callers queue tasks with
 * addSendTask, and run takes them in order. For each task, run starts the write through IBleOp and
 * then waits up to three seconds for the GATT callback to hand a completion to wakeupSendThread. A
 * task is reported true only when its write started and that completion carries GATT_SUCCESS.
 * stopThread ends the loop; every task still queued is then reported as failed, and the state
 * listener hears onEnd.
 */
package com.inuker.bluetooth.library.jieli.sender;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes queued tasks one at a time: each write waits for its completion, handed in through
 * wakeupSendThread, before the next starts, and its result goes to the task's callback.
 */
public class SendBleDataThread extends Thread {
    /**
     * How long run waits for a completion after a write has started; if none comes in time, the
     * task is reported as failed.
     */
    private static final long WRITE_TIMEOUT_MS = 3000;
    private final IBleOp bleOp;
    private final OnThreadStateListener stateListener;
    private final LinkedBlockingQueue<BleSendTask> tasks = new LinkedBlockingQueue<>();
    /**
     * Completions handed in from the GATT callback; it holds only what arrived since the current
     * write began.
     */
    private final LinkedBlockingQueue<BleSendTask> completions = new LinkedBlockingQueue<>();
    /**
     * Cleared by stopThread; once it is false, addSendTask refuses new tasks and run leaves its
     * loop.
     */
    private volatile boolean running = true;

    public SendBleDataThread(IBleOp bleOp, OnThreadStateListener stateListener) {
        super("SendBleDataThread");
        this.bleOp = bleOp;
        this.stateListener = stateListener;
    }

    public boolean addSendTask(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnWriteDataCallback callback) {
        // The queue is unbounded, so offer succeeds while the thread runs; the result is false
        // only once the thread is stopped.
        return running && tasks.offer(new BleSendTask(gatt, serviceUUID, characteristicUUID, data, callback));
    }

    /** The completion of the write under way; its status is the gatt status. */
    public void wakeupSendThread(BleSendTask task) {
        completions.offer(task);
    }

    /** Stops the thread and waits for it to end; queued tasks fail. */
    public void stopThread() {
        running = false;
        interrupt();
        // A thread that joins itself would wait forever, so stopThread called from within run only
        // clears the flag and interrupts.
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        stateListener.onStart(getId(), getName());
        try {
            while (running) {
                BleSendTask task = tasks.take();
                // Drops completions left over from an earlier write that timed out, so a late one
                // is not taken as this write's completion.
                completions.clear();
                boolean result = bleOp.writeDataByBle(task.gatt, task.serviceUUID, task.characteristicUUID, task.data);
                if (result) {
                    BleSendTask done = completions.poll(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    // Any task offered counts as the completion and only its status is checked; a
                    // status that was never set is 0, which is the value of GATT_SUCCESS.
                    result = done != null && done.status == BluetoothGatt.GATT_SUCCESS;
                }
                task.report(result);
            }
        } catch (InterruptedException e) {
            // stopped
        }
        // Tasks still queued when the loop ends are reported false rather than dropped silently.
        for (BleSendTask task = tasks.poll(); task != null; task = tasks.poll()) {
            task.report(false);
        }
        stateListener.onEnd(getId(), getName());
    }

    public static class BleSendTask {
        private final BluetoothGatt gatt;
        private final UUID serviceUUID;
        private final UUID characteristicUUID;
        private final byte[] data;
        private final OnWriteDataCallback callback;
        /**
         * Set through setStatus from the GATT callback side before the task is handed to
         * wakeupSendThread.
         */
        private int status;

        public BleSendTask(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnWriteDataCallback callback) {
            this.gatt = gatt;
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.data = data;
            this.callback = callback;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        private void report(boolean result) {
            if (callback != null) {
                // gatt must not be null, since its device goes to the callback.
                callback.onBleResult(gatt.getDevice(), serviceUUID, characteristicUUID, result, data);
            }
        }
    }
}
