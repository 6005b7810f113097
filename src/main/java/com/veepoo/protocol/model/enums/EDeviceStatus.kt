/*
 * Device states, as reported in TcmDiagnosisDetectState during a diagnosis measurement.
 */
package com.veepoo.protocol.model.enums

enum class EDeviceStatus {
  FREE, DETECT_PPG, CHARGING, CHARG_LOW, UNPASS_WEAR, BUSY
}
