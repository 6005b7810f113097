/*
 * Two PPG test modes keyed by a byte; toTestMode uses first, so any byte other than 1 or 2 throws
 * NoSuchElementException.
 */
package com.veepoo.protocol.model.enums

/** value is the read command's mode byte and the sub-code of its data packets. */
enum class PPGTestMode(val value: Byte) {
  MANUAL(1), AUTO(2);

  companion object {
    @JvmStatic
    fun toTestMode(value: Byte): PPGTestMode = entries.first { it.value == value }
  }
}
