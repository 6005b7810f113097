/*
 * Receives each battery level the watch reports, as a BatteryData.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.BatteryData;

public interface IBatteryDataListener {
    void onDataChange(BatteryData batteryData);
}
