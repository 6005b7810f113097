/*
 * Both members start empty, at zero and an empty list, and are filled in as the read proceeds.
 */
package com.veepoo.protocol.model.datas

/** A whole PPG raw data read: the group count from the summary packet and the groups read. */
class PPGReadData {
  var dataCount = 0
  val ppgRawDataList = mutableListOf<PPGRawData>()
}
