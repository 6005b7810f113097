/*
 * A plain class, so equals compares identity; toString prints the sample count rather than the
 * samples.
 */
package com.veepoo.protocol.model.datas

/** One ECG record read from the watch. */
class EcgDetectResult(val id: Int, val timeData: TimeData, val ecgData: IntArray) {
  override fun toString() = "EcgDetectResult{id=$id, time=${timeData.toFullDateTimeString()}, samples=${ecgData.size}}"
}
