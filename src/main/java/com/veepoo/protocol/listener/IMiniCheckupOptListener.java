/*
 * Callbacks that follow a mini checkup test: a progress byte, a failure with its error code, a
 * confirmed stop, and the finished result.
 */
package com.veepoo.protocol.listener;

import com.veepoo.protocol.model.datas.MiniCheckupResultData;
import com.veepoo.protocol.model.enums.EMiniCheckupTestErrorCode;

public interface IMiniCheckupOptListener {
    void onMiniCheckupTestProgress(byte progress);

    void onMiniCheckupTestFailed(EMiniCheckupTestErrorCode errorCode);

    void onMiniCheckupStopSuccess();

    void onMiniCheckupSuccess(MiniCheckupResultData data);
}
