/*
 * Callbacks during a diagnosis measurement: its start info, the running state, the final result,
 * and raw ECG ADC samples, which arrive in numbered packages out of a stated total.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.EcgDetectInfo;
import com.veepoo.protocol.model.datas.TcmDiagnosis;
import com.veepoo.protocol.model.datas.TcmDiagnosisDetectState;

public interface ITcmDiagnosisDetectListener {
    void onTcmDiagnosisDetectInfoChange(EcgDetectInfo info);

    void onTcmDiagnosisDetectStateChange(TcmDiagnosisDetectState state);

    void onTcmDiagnosisDiagnosisChange(TcmDiagnosis diagnosis);

    void onEcgADCChange(int dataType, int[] data, int curPackage, int totalPackage);
}
