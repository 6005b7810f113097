/*
 * Signals, with no data, that the watch reported a new ECG measurement.
 */
package com.veepoo.protocol.listener.data;

public interface INewECGDataReportListener {
    void onNewECGDetectDataReport();
}
