package com.veepoo.protocol.model.datas

/** One second of PPG raw data. */
class PPGSecondData(val dataLength: Int, val greenData: ByteArray, val accData: ByteArray)
