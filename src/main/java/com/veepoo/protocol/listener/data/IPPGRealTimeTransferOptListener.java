/*
 * Callbacks for real-time PPG transfer, one for a request by the watch and one for a request by
 * the app.
 */
package com.veepoo.protocol.listener.data;

public interface IPPGRealTimeTransferOptListener {
    void onDeviceRequestPPGRealTimeTransfer(boolean isStart);

    void onAppRequestPPGRealTimeTransfer(boolean isAllow);
}
