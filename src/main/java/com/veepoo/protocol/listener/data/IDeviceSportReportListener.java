/*
 * Receives each sport data report as a SportControlDataInfo.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.SportControlDataInfo;

public interface IDeviceSportReportListener {
    void onSportControlDataChange(SportControlDataInfo info);
}
