package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.PPGRawData;
import com.veepoo.protocol.model.datas.PPGReadData;

/**
 * Callbacks for a PPG raw data read: the group count at the start, each group with its index, the
 * whole read on completion, and a stop.
 */
public interface IPPGRawDataReadListener {
    void onPPGReadStart(int dataCount);

    void onPPGRawDataRead(int index, int dataCount, PPGRawData ppgRawData);

    void onPPGRawDataReadComplete(PPGReadData ppgReadData);

    void onPPGRawDataReadStop();
}
