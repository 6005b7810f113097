/*
 * Tells a listener, by id and name, when a worker thread starts and when it ends.
 */
package com.inuker.bluetooth.library.jieli.sender;

public interface OnThreadStateListener {
    void onStart(long threadId, String threadName);

    void onEnd(long threadId, String threadName);
}
