package com.veepoo.protocol.model.datas

import com.veepoo.protocol.model.enums.ESex

/** Height in cm, weight in kg. */
data class PersonInfoData(val sex: ESex, val height: Int, val weight: Int, val age: Int, val stepAim: Int)
