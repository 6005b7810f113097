/*
 * Value type for a mini checkup result: eight byte fields and two floats.
 */
package com.veepoo.protocol.model.datas

data class MiniCheckupResultData(
  val hr: Byte,
  val dbp: Byte,
  val sbp: Byte,
  val hrv: Byte,
  val stress: Byte,
  val osa: Float,
  val tp: Float,
  val ax: Byte,
  val ra: Byte,
  val rv: Byte,
)
