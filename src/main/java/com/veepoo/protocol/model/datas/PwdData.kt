package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.EOprateStauts

/** status is OPRATE_SUCCESS when the watch accepted the password. */
data class PwdData(
  val status: EOprateStauts,
  val deviceNumber: Int,
  val deviceVersion: String,
  val deviceTestVersion: String,
)
