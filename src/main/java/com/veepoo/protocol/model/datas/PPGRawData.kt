/*
 * One group of a PPG raw data read; timestamp, crc and count are filled in after construction, and
 * the group's seconds are appended to ppgSecondDataList.
 */
package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.PPGTestMode

/** One group of PPG raw data; index counts from 1. */
class PPGRawData(val index: Int, val mode: PPGTestMode) {
  var timestamp = 0L
  var crc = 0
  var count = 0
  val ppgSecondDataList = mutableListOf<PPGSecondData>()

  override fun toString() =
    "PPGRawData{index=$index, mode=$mode, timestamp=$timestamp, crc=$crc, count=$count, seconds=${ppgSecondDataList.size}}"
}
