/*
 * Callbacks for classic-BT info: function not supported, setting and reading each with success or
 * failure, and reports; success and report calls carry a BTInfo.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.BTInfo;

public interface IDeviceBTInfoListener {
    void onDeviceBTFunctionNotSupport();

    void onDeviceBTInfoSettingSuccess(BTInfo btInfo);

    void onDeviceBTInfoSettingFailed();

    void onDeviceBTInfoReadSuccess(BTInfo btInfo);

    void onDeviceBTInfoReadFailed();

    void onDeviceBTInfoReport(BTInfo btInfo);
}
