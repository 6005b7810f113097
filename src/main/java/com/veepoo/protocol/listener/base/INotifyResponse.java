/*
 * Single callback reporting, as a state code, whether frames from the watch were enabled.
 */
package com.veepoo.protocol.listener.base;

public interface INotifyResponse {
    /** state 0 once the watch's frames flow. */
    void notifyState(int state);
}
