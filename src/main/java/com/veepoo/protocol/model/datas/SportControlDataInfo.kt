/*
 * Mutable sport report; every number starts at zero and sportType starts at null until it is
 * assigned.
 */
package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.ESportType

/** A sport data report. Duration in s, distance in m, pace in s per km. */
class SportControlDataInfo {
  /**
   * ESportType.getSportType turns a raw integer into this field's type.
   */
  var sportType: ESportType? = null
  var con = 0
  var opCode = 0
  var runState = 0
  var deviceState = 0
  var sportDuration = 0
  var distance = 0
  var heartRate = 0
  var calories = 0
  var pace = 0
  var speed = 0
}
