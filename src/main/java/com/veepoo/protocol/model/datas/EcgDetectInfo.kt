/*
 * Value type for ECG start info; frequency sits outside the constructor, so equals, copy and
 * toString ignore it.
 */
package com.veepoo.protocol.model.datas

/** Start of an ECG measurement: electrode angle and the frequency to draw at. */
data class EcgDetectInfo(val angle: Int = 0, val drawFrequency: Int = 0) {
  var frequency = 0
}
