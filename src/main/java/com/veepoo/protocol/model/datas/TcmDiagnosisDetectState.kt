/*
 * Measurement state built in one constructor call, with every value defaulting to 0 and
 * deviceStatus to null; pwv and pat are set afterwards.
 */
package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.EDeviceStatus

/** State reported while a diagnosis measures. */
class TcmDiagnosisDetectState(
  val leadOff: Int = 0,
  val resp: Int = 0,
  val hr: Int = 0,
  val deviceStatus: EDeviceStatus? = null,
  val leadOffType: Int = 0,
  val hrv: Int = 0,
  val af: Int = 0,
  val me: Int = 0,
  val sv: Int = 0,
  val ev: Int = 0,
  val idBP: Int = 0,
  val idHR: Int = 0,
  val idLF: Int = 0,
  val value14: Int = 0,
  val value19: Int = 0,
) {
  var pwv = 0f
  var pat = 0f
}
