/*
 * Single callback delivering every ECG record of a read at once, as one list.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.EcgDetectResult;

import java.util.List;

public interface IECGReadDataListener {
    /** Every record read, in the order of the ids. */
    void readDataFinish(List<EcgDetectResult> results);
}
