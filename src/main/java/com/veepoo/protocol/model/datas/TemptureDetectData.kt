/*
 * One temperature update: operation status, progress, device state, the reading and a base value;
 * toString labels it TemptureDetectBean.
 */
package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.EOprateStauts

/** A temperature reading in °C; progress runs to 100. */
class TemptureDetectData(
  val oprate: EOprateStauts,
  val progress: Int,
  val deviceState: Int,
  val tempture: Float,
  val temptureBase: Float,
) {
  override fun toString() =
    "TemptureDetectBean{progress=$progress, tempture=$tempture, deviceState=$deviceState, temptureBase=$temptureBase, oprate=$oprate}"
}
