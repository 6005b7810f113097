/*
 * Holds the watch's classic-BT state; BTStatus maps the raw status byte to an enum.
 */
package com.veepoo.protocol.model.datas

/** Classic-BT state as the watch reports it. */
data class BTInfo(
  val status: BTStatus,
  val isBtOpen: Boolean,
  val isAutoConnect: Boolean,
  val isAudioOpen: Boolean,
  val isPairInfoValid: Boolean,
) {
  enum class BTStatus(val value: Int) {
    UNKNOWN(-1), DISCONNECTED(0), BROADCASTING(1), CONNECTED(2);

    companion object {
      /**
       * The lookup compares value.toInt(), a signed widening, so 0, 1 and 2 each give their status
       * and every other byte gives UNKNOWN.
       */
      @JvmStatic
      fun getBTStatusByValue(value: Byte): BTStatus = entries.firstOrNull { it.value == value.toInt() } ?: UNKNOWN
    }
  }
}
