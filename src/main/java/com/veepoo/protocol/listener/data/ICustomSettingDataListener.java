/*
 * Receives the custom settings the watch reports, as a CustomSettingData.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.settings.CustomSettingData;

public interface ICustomSettingDataListener {
    void OnSettingDataChange(CustomSettingData customSettingData);
}
