package com.veepoo.protocol.model.datas

/** msgFlags has one bit per social app whose messages the watch shows. */
data class FunctionSocailMsgData(val msgFlags: Int)
