/*
 * Receives the PPG switch status after a read, after a setting, and when the watch reports it.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.enums.PPGSwitchStatus;

public interface IPPGSwitchOperaterListener {
    void onPPGSwitchStatusRead(PPGSwitchStatus status);

    void onPPGSwitchStatusSetting(PPGSwitchStatus status);

    void onPPGSwitchStatusReport(PPGSwitchStatus status);
}
