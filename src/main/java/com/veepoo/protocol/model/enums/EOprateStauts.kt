/*
 * Outcome of a watch operation, used in password, setting and temperature results.
 */
package com.veepoo.protocol.model.enums

enum class EOprateStauts {
  OPRATE_SUCCESS, OPRATE_FAIL
}
