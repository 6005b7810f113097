/*
 * Sport control commands, each carrying its integer code in value.
 */
package com.veepoo.protocol.model.enums

enum class ESportControlType(val value: Int) {
  START(1), PAUSE(2), RESUME(3), STOP(4)
}
