/*
 * Value type holding support flags for two functions, plus a day count, a weather style and two
 * message lengths.
 */
package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.EFunctionStatus

data class FunctionDeviceSupportData(
  val newCalcSport: EFunctionStatus,
  val precisionSleep: EFunctionStatus,
  val wathcDay: Int,
  val weatherStyle: Int,
  val contactMsgLength: Int,
  val allMsgLength: Int,
)
