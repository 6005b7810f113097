/*
 * Single callback delivering the ECG record ids that an id read returned.
 */
package com.veepoo.protocol.listener.data;

public interface IECGReadIdListener {
    /** null when the watch holds no ids. */
    void readIdFinish(int[] id);
}
