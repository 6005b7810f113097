package com.veepoo.protocol.model.datas

/** timeZone is the offset in hours. */
data class WorldClock(val id: Int, val timeZone: Int, val timeZoneName: String)
