/*
 * Stand-in for the maker's wrapper of the JieLi chip's watch service (not served by any registry):
 * init reports a ready file system to the registered callbacks.
 */
package com.inuker.bluetooth.library.jieli.dial;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchManager {
    private static final WatchManager INSTANCE = new WatchManager();
    private final List<OnWatchCallback> callbacks = new CopyOnWriteArrayList<>();

    public static WatchManager getInstance() {
        return INSTANCE;
    }

    public void registerOnWatchCallback(OnWatchCallback callback) {
        callbacks.add(callback);
    }

    public void init(BluetoothDevice device) {
        for (OnWatchCallback callback : callbacks) {
            callback.onWatchSystemInit(0);
        }
    }
}
