package com.veepoo.protocol.model.datas

/** batteryLevel is 0 to 4, a quarter each. */
data class BatteryData(val batteryLevel: Int)
