/*
 * Mutable holder for a diagnosis result that is filled field by field; the arrays and timeBean
 * stay null until assigned, the numbers default to 0, and isSuccess defaults to false.
 */
package com.veepoo.protocol.model.datas

/** Result of a diagnosis measurement. */
class TcmDiagnosis {
  var leadOffType = 0
  var diagnosis8: IntArray? = null
  var heartRate = 0
  var respRate = 0
  var hrv = 0
  var qtTime = 0
  var diseaseRisk = 0
  var pressureIndex = 0
  var fatigueIndex = 0
  var myocarditisRisk = 0
  var chdRisk = 0
  var angioscleroticRisk = 0
  var risk32: IntArray? = null
  var qrsTime = 0
  var qrsAmp = 0
  var pwvMeanVal = 0
  var stMeanAmp = 0
  var diseaseSdnn = 0
  var diseaseRmssd = 0
  var pat = 0f
  var timeBean: TimeData? = null
  var duration = 0
  var frequency = 0
  var filterSignals: IntArray? = null
  var ppgSignals: IntArray? = null
  var powers: IntArray? = null
  var isSuccess = false
}
