/*
 * Sport types keyed by an integer; 0 is UNKNOWN itself, and getSportType also returns UNKNOWN for
 * an unmatched value such as 9.
 */
package com.veepoo.protocol.model.enums

enum class ESportType(val value: Int) {
  UNKNOWN(0), RUNNING(1), WALKING(2), CYCLING(3);

  companion object {
    /** UNKNOWN for a value with no type. */
    @JvmStatic
    fun getSportType(value: Int): ESportType = entries.firstOrNull { it.value == value } ?: UNKNOWN
  }
}
