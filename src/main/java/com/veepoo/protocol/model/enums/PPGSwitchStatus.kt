/*
 * PPG switch states keyed by a byte; value2PPGSwitchStatus returns UNKNOWN for 0 and for any byte
 * other than 1 or 2.
 */
package com.veepoo.protocol.model.enums

enum class PPGSwitchStatus(val value: Byte) {
  UNKNOWN(0), OPEN(1), CLOSE(2);

  companion object {
    @JvmStatic
    fun value2PPGSwitchStatus(value: Byte): PPGSwitchStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
